/*
 * Handles data pushed back for the secret-key service's getSecretKey and getPublicKey calls. It
 * only checks the payload and logs errors, stores nothing, and always returns null.
 */
package com.hc360.config.core;

import com.hc360.rsf.config.callback.CallBack;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class CallBack_SecretKeyChange implements CallBack {

	private static Logger log = Logger.getLogger(CallBack_SecretKeyChange.class);
	
	@Override
	public Object call(Serializable data) {
		log.debug("CallBack_SecretKeyChange.call()接收服务端推送来的数据.");
		String[] resp = (String[]) data;
		if(resp == null) {
			log.error("CallBack_SecretKeyChange.call()接收服务端推送来的数据为null");
		} else if(resp!= null && resp.length != 4) {
			log.error("CallBack_SecretKeyChange.call()接收服务端推送来的数据格式错误");
		}
		return null;
	}

}
