/*
 * Receives data that the configuration server pushes back for the calls it is registered on in
 * Client. It hands that data to ServerInvokerHelper.receiveServerPushData and logs the boolean
 * result, and always returns null.
 */
package com.hc360.config.core;

import com.hc360.config.manager.bo.ConfigFileObj;
import com.hc360.config.manager.util.ServerInvokerHelper;
import com.hc360.rsf.config.callback.CallBack;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class CallBack_ConfigFileChange implements CallBack {

	private static Logger log = Logger.getLogger(CallBack_ConfigFileChange.class);
	
	@Override
	public Object call(Serializable data) {
		log.debug("CallBack_ConfigFileChange.call()接收服务端推送来的数据.");
		// A payload that is not a ConfigFileObj throws ClassCastException here, and a null payload
		// passes through to the helper.
		ConfigFileObj configFileObj = (ConfigFileObj) data;
		//把配置服务器推送过来的数据交给ServerInvokerHelper保存起来
		boolean receiveServerPushData = ServerInvokerHelper.receiveServerPushData(configFileObj);
		log.debug("ServerInvokerHelper.receiveServerPushData():::: is " + receiveServerPushData);
		return null;
	}

}
