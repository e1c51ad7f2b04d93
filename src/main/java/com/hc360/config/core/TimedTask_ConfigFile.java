/*
 * Loops once a minute: it sends the locally known config file versions to the server, re-downloads
 * each file the server reports as changed, and then notifies the listeners for that file. stop()
 * clears the flag, so the loop ends after the current pass. Any exception in a pass is logged and
 * the loop continues.
 */
package com.hc360.config.core;

import com.hc360.config.manager.util.ConfigUtils;
import com.hc360.config.manager.util.ServerInvokerHelper;
import com.hc360.config.manager.util.ServerNotifyService;

import java.util.Map;

import org.apache.log4j.Logger;

public class TimedTask_ConfigFile implements Runnable {

	private static final Logger log = Logger.getLogger(TimedTask_ConfigFile.class);

	/**
	 * 用于控制循环来中断or持续执行定时任务
	 */
	private volatile boolean keepRunning = true;

	/**
	 * 线程休眠时间(单位:毫秒,60000毫秒==1分钟)
	 */
	private static final long THREAD_SLEEP_TIME = 1*60*1000L;//配置文件须一分钟跑一次
	
	public TimedTask_ConfigFile() {
		log.info("TimedTask_ConfigFile is start.");
	}
	
    @SuppressWarnings("static-access")
	public void run() {
		while (keepRunning) {
			log.debug("TimedTask_ConfigFile is starts.");
			try {
				// The sleep comes first, so the first check runs one minute after start. An
				// interrupt lands in the catch below, and the loop keeps going.
				Thread.currentThread().sleep(THREAD_SLEEP_TIME);
				Map<String, String> map = ServerInvokerHelper.getConfigFileVersionMap();
				// An empty version map skips the server call entirely.
				if(map.size() > 0){
					String[] downList = ServerInvokerHelper.configFileVersionCompare(map);
					if(downList != null && downList.length > 0){
						for (int i = 0; i < downList.length; i++) {
							String key = downList[i];
							//跳过空的key
							if(key != null && !"".equals(key)){
								// Each returned entry is a combined key that ConfigUtils splits
								// into a system name and a file name.
								String systemName = ConfigUtils.getProjectName(key);
								String fileName = ConfigUtils.getFileName(key);
								
								//下载前先删除本地的配置文件版本缓存，保持可以多次重复下载
								ServerInvokerHelper.removeMapElement(key);
								ServerInvokerHelper.getSysConfigFileByte(systemName, fileName);
								// Listeners are told only after the download, and notifyClient
								// takes the file name before the system name.
								ServerNotifyService.notifyClient(fileName, systemName);
							}
						}
					}
				}
				log.debug("TimedTask is over ");
			} catch (Exception e) {
				log.error("TimedTask.run() is throws Exception.",e);
			}
		}
	}
		
	public final void stop(){
		keepRunning = false;
	}

}
