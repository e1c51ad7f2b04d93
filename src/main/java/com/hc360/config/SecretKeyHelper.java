package com.hc360.config;

import com.hc360.config.core.SecretKeyWorker;

/**
 * 密钥相关
 *
 */
public class SecretKeyHelper {

	/**
	 * 从密钥库中下载密钥,包括私钥和公钥.
	 * @param systemName 系统名称,不可为null
	 * @param password 用系统名称和分割规则拼成的密码,不可为null
	 * @param secretKeyVersion 密钥版本.可为null
	 * @return 返回密钥串.数组0是公钥.数组1是私钥.数组2是版本号.
	 */
	public static String[] getSecretKey(String systemName, String password,
				String secretKeyVersion) {
		// Passes true so the cached key set is returned when it is the one asked for.
		return SecretKeyWorker.getSecretKey(systemName,password,secretKeyVersion,true);
	}

	/**
	 * 从密钥库中下载指定系统名称的公钥
	 * @param systemName 系统名称
	 * @return 公钥
	 */
	public static String getPublicKey(String systemName) {
		// Cached per system name after the first successful fetch.
		return SecretKeyWorker.getPublicKey(systemName,true);
	}
}
