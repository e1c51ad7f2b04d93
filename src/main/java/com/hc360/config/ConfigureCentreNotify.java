package com.hc360.config;

import com.hc360.config.manager.po.ConfigFileNotify;

/**
 * 配置中心通知接口
 *
 */
public abstract class ConfigureCentreNotify extends ConfigFileNotify{
	/**
	 * Sealed as a no-op so subclasses must implement the two-argument form carrying the system
	 * name.
	 */
	@Deprecated
	@Override
	public final void notifyUpdate(String filename) {
	}
	
	/**
	 * 当配置有跟新服务时，通过些方法返回更新后的信息
	 * @param systemName 更新后的系统名称
	 * @param fileName 更新后的配置文件
	 */
	public abstract void notifyUpdate(String systemName, String fileName) ;
}
