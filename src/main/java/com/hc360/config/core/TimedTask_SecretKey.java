/*
 * Loops every two minutes and re-fetches, with caching bypassed, the last cached key set and every
 * cached public key, so the caches in SecretKeyWorker follow changes on the server. stop() ends
 * the loop after the current pass, and any exception is logged before the loop continues.
 */
package com.hc360.config.core;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TimedTask_SecretKey implements Runnable {

	private static final Logger log = Logger.getLogger(TimedTask_SecretKey.class);

	/**
	 * 用于控制循环来中断or持续执行定时任务
	 */
	private volatile boolean keepRunning = true;

	/**
	 * 线程休眠时间(单位:毫秒,60000毫秒==1分钟)
	 */
	private static final long THREAD_SLEEP_TIME = 60*2*1000L;//每两分钟刷新一次密钥
	
	public TimedTask_SecretKey() {
		log.info("TimedTask_SecretKey is start.");
	}
	
    @SuppressWarnings("static-access")
	public void run() {
		while (keepRunning) {
			log.debug("TimedTask_SecretKey is starts.");
			try {
				Thread.currentThread().sleep(THREAD_SLEEP_TIME);
				//自动更新密钥
				String systemName = SecretKeyWorker.currentSystemName;
				String password = SecretKeyWorker.currentSystemPassword;
				String version = null;
				// A null version asks for the server's current key. Before any key set has been
				// cached, the name and password are null and this call returns null at once.
				SecretKeyWorker.getSecretKey(systemName, password, version, false);
				
				//自动更新公钥,
				Map<String, String> map = SecretKeyWorker.publicKeyMap;
				Set<String> set = map.keySet();
				Iterator<String> itor = set.iterator();
				// The key set of the ConcurrentHashMap may be iterated while getPublicKey puts
				// into the map, because its iterator is weakly consistent.
				while (itor.hasNext()) {
					String systemName_t = itor.next();
					SecretKeyWorker.getPublicKey(systemName_t, false);
				}
				log.debug("TimedTask_SecretKey is over ");
			} catch (Exception e) {
				log.error("TimedTask_SecretKey.run() is throws Exception.",e);
			}
		}
	}
		
	public final void stop(){
		keepRunning = false;
	}

}
