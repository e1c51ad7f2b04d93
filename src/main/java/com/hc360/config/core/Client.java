/*
 * Holds the configuration centre address and lazily builds one shared remote-call client for each
 * service interface, ConfigureService and SecretKeyService. Both clients use GBK, a 10000 ms
 * timeout and a URL built from the static domain and port fields at first use. setDoamin and
 * setPort therefore only take effect if they are called before the first get...Instance call. Each
 * client registers its callback class for the service methods whose results the server can push
 * back.
 */
package com.hc360.config.core;

import com.hc360.config.service.ConfigureService;
import com.hc360.config.service.SecretKeyService;
import com.hc360.rsf.config.ClientConfig;

/**
 * RSF框架的Client管理类
 *
 */
public class Client {
	/**
	 * 连接配置中心地址
	 */
	public static String CONFIG_CENTER_DOMAIN = "configure.center.example";
	/**
	 * 连接配置中心端口
	 */
	public static String CONFIG_CENTER_PORT   = "63636";
	/**
	 * 私有作用域，控制只能内部调用
	 */
	private Client(){};
	
	/**
	 * 设置配置中心域名
	 * @param domain
	 */
	public static void setDoamin(String domain){
		// A null domain keeps the current value, and any other value is trimmed, so " host "
		// becomes "host".
		if(domain != null){
			Client.CONFIG_CENTER_DOMAIN = domain.trim();
		}
	}
	
	/**
	 * 设置配置中心端口号
	 * @param port
	 */
	public static void setPort(String port){
		// Same rule as for the domain: null is ignored and other values are trimmed.
		if(port != null){
			Client.CONFIG_CENTER_PORT = port.trim();
		}
	}
	
	/**
	 * 静态单例，只初始化一次
	 */
	private static volatile ClientConfig<ConfigureService> client = null;
	
	/**
	 * 
	 * 获取ConfigureService实例
	 * @return
	 */
	public static ConfigureService getConfigureServiceInstance(){
		//这里添加同步代码段是为了防止在高并发下，会产生多个实例化ClientConfig的异常
		if(client == null){
			// Double-checked locking on a volatile field: the client is set up in a local and
			// published only when done, so no thread sees a partly configured client.
			synchronized(Client.class){
				if(client == null){
					ClientConfig<ConfigureService> newClient = new ClientConfig<ConfigureService>();
					newClient.setCharset("GBK");
					newClient.setUrl("rsf://" + CONFIG_CENTER_DOMAIN + ":" + CONFIG_CENTER_PORT);
					newClient.setInterfaceClass(ConfigureService.class);
					newClient.setTimeout(10000);
					CallBack_ConfigFileChange callBack_ConfigFileChange = new CallBack_ConfigFileChange();
					// Results pushed for both method names go to the same
					// CallBack_ConfigFileChange instance.
					newClient.addCallBack("getConfigFileFromConfigure",callBack_ConfigFileChange);
					newClient.addCallBack("configFileVersionCompareService",callBack_ConfigFileChange);
					client = newClient;
				}
			}
		}
		return client.getInstance();
	}
	
	private static volatile ClientConfig<SecretKeyService> secretKeyClient = null;
	
	/**
	 * 
	 * 获取SecretKeyService实例
	 * @return
	 */
	public static SecretKeyService getSecretKeyServiceInstance(){
		//这里添加同步代码段是为了防止在高并发下，会产生多个实例化ClientConfig的异常
		if(secretKeyClient == null){
			// Locks the same Client.class monitor as getConfigureServiceInstance, so building one
			// client waits while the other is being built.
			synchronized(Client.class){
				if(secretKeyClient == null){
					ClientConfig<SecretKeyService> newClient = new ClientConfig<SecretKeyService>();
					newClient.setCharset("GBK");
					newClient.setUrl("rsf://" + CONFIG_CENTER_DOMAIN + ":" + CONFIG_CENTER_PORT);
					newClient.setInterfaceClass(SecretKeyService.class);
					newClient.setTimeout(10000);
					CallBack_SecretKeyChange callBack_SecretKeyChange = new CallBack_SecretKeyChange();
					newClient.addCallBack("getSecretKey",callBack_SecretKeyChange);
					newClient.addCallBack("getPublicKey",callBack_SecretKeyChange);
					secretKeyClient = newClient;
				}
			}
		}
		return secretKeyClient.getInstance();
	}
}
