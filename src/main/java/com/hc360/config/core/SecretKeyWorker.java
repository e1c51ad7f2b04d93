/*
 * Fetches key sets and public keys from the secret-key service, keeps the last fetched key set and
 * every fetched public key in static caches, and is refreshed by TimedTask_SecretKey. Loading the
 * class creates the service client and starts the refresh thread. The system name, password and
 * optional version are sent through SecretHelper.encrypt. With opType true a cached result may be
 * returned, while the refresh task passes false to force a fetch from the server. Key arrays
 * handed out are fresh copies, so callers cannot alter the cache.
 */
package com.hc360.config.core;

import com.hc360.config.service.SecretKeyService;
import com.hc360.secret.SecretException;
import com.hc360.secret.SecretHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SecretKeyWorker {
	private static Logger log = Logger.getLogger(SecretKeyWorker.class);
	/**
	 * Static initialisers run in text order, so the service client exists before the refresh
	 * thread below is started.
	 */
	private static SecretKeyService secretKeyService = Client.getSecretKeyServiceInstance();
	static {
		Thread thread = new Thread(new TimedTask_SecretKey());
		// As a daemon thread the refresh loop does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * 最后一次取过来的密钥,
	 */
	protected static String[] currentSystemSecretKey = null;
	/**
	 * 最后一次取过来的密钥对应的密码
	 */
	protected static String currentSystemPassword = null;
	/**
	 * 最后一次取过来的密钥对应的系统名称
	 */
	protected static String currentSystemName = null;
	/**
	 * 当去公钥时把公钥都暂存在这里
	 */
	protected static Map<String,String> publicKeyMap = new ConcurrentHashMap<String,String>();
	
	/**
	 * 从密钥库中下载密钥,包括私钥和公钥.
	 * @param systemName 系统名称,不可为null
	 * @param password 用系统名称和分割规则拼成的密码,不可为null
	 * @param secretKeyVersion 密钥版本.可为null
	 * @return 返回密钥串.数组0是公钥.数组1是私钥.数组2是版本号.
	 */
	public static String[] getSecretKey(String systemName, String password,
				String secretKeyVersion,boolean opType) {
		// A null name or password returns null without touching the cache or the server. The
		// refresh task hits this until a first successful fetch has set the cached name and
		// password.
		if(systemName == null) {
			return null;
		}
		if(password == null) {
			return null;
		}
		try {
			//参数opType控制当等于true时才读取缓存,而=false不读缓存
			if(opType) {
				//读取缓存里的数据
				String[] secretKey_cache = SecretKeyWorker.currentSystemSecretKey;
				// The cached key set serves only the system and password it was fetched with, and a
				// null version or the cached one.
				if(secretKey_cache != null && systemName.equals(SecretKeyWorker.currentSystemName)
						&& password.equals(SecretKeyWorker.currentSystemPassword)
						&& (secretKeyVersion == null || secretKeyVersion.equals(secretKey_cache[2]))){
					String[] secretKey_copy = new String[3];
					System.arraycopy(secretKey_cache,0,secretKey_copy,0,3);
					return secretKey_copy;
				}
			}
			
			//密钥库从此系统获取了相应的密钥对、密钥版本、密钥格式
			String systemName_m = SecretHelper.encrypt(systemName);
			String password_m = SecretHelper.encrypt(password) ;
			String version_m = null;
			if(secretKeyVersion != null){
				version_m = SecretHelper.encrypt(secretKeyVersion);
			}
			
			String[] data = secretKeyService.getSecretKey(systemName_m, password_m, version_m);
			
			// A null or wrong-length array is returned to the caller unchanged and is not cached.
			if(data == null) {
				log.error("getSecretKey方法返回null");
				return data;
			}
			if(data.length != 3) {
				log.error("getSecretKey方法返回数组长度!=3");
				return data;
			}
			String publicKey_chache = data[0];
			String privateKey_chache = data[1];
			String version_chache = data[2];
			//判断数据是否完整,如果有缺则不缓存
			if(publicKey_chache != null && privateKey_chache != null && version_chache != null) {
				//把取过来的数据缓存起来.
				String[] cache_arr = {publicKey_chache,privateKey_chache,version_chache};
				// The cache holds one system at a time, so a successful fetch for another system
				// replaces it.
				SecretKeyWorker.currentSystemSecretKey = cache_arr;
				SecretKeyWorker.currentSystemPassword = password;
				SecretKeyWorker.currentSystemName = systemName;
				
				String[] secretKey_copy = new String[3];
				System.arraycopy(cache_arr,0,secretKey_copy,0,3);
				//拷贝出一份临时的给相关系统,系统可以把里面的内容做修改,以免直接修改了缓存的数据
				return secretKey_copy;
			} else {
				// If any of the three elements is null, nothing is cached and the caller gets
				// null.
				return null;
			}
		} catch (Exception e) {
			log.error(e);
			// Any exception, from encryption or from the remote call, is logged and becomes a null
			// result.
			return null;
		}
	}

	/**
	 * 从密钥库中下载指定系统名称的公钥
	 * @param systemName 系统名称
	 * @return 公钥
	 */
	public static String getPublicKey(String systemName,boolean opType) {
		try {
			//参数opType控制当等于true时才读取缓存,而=false不读缓存
			if(opType) {
				//读取缓存里的数据
				String publicKey_cache = SecretKeyWorker.publicKeyMap.get(systemName);
				// Only non-null keys are ever stored, so a null answer from the server is asked
				// for again on the next call.
				if(publicKey_cache != null){
					return publicKey_cache;
				}
			}
			//密钥库从此系统获取了相应的公钥
			String systemName_m = SecretHelper.encrypt(systemName);
			String publicKey = secretKeyService.getPublicKey(systemName_m);
			if(publicKey == null) {
				log.error("getPublicKey方法返回null");
				return publicKey;
			} else {
				publicKeyMap.put(systemName, publicKey);
				return publicKey;
			}
		} catch (SecretException e) {
			// Only SecretException is caught here, and any other exception propagates to the
			// caller.
			log.error("调用getPublicKey方法异常", e);
		}
		return null;
	}
}
