package com.hc360.config;

import com.hc360.config.core.Client;
import com.hc360.config.manager.util.ConfigUtils;
import com.hc360.config.manager.util.ServerInvokerHelper;
import com.hc360.config.manager.util.ServerNotifyService;

/**
 * Static facade over the config-centre client; every method delegates, so behaviour on null or
 * missing files is whatever the delegate does.
 */
public class ConfigureCentreHelper {

	/**
	 * 从配置中心下载配置文件
	 * 将返回配置文件的字节数据
	 * @param systemName 要查找的系统名称，如：ecs.app.webapp
	 * @param fileName 要查找的配置文件名称，如：classmapping.xml，或pagetemplate目录下的文件名称pagetemplate/index.htm,不可为null
	 * @return 返回配置文件的字节数据,找不到时返回null
	 */
    public static byte[] downloadConfig(String systemName,String fileName) {
		return ServerInvokerHelper.getSysConfigFileByte(systemName, fileName);
	}
	
	
    /**
     * 增加一个监听器<br>
     * 当配置服务发送通知时，会重新下载新的配置文件.最后会调用此监听器方法<br>
     * 如果注册多个相同的监听器，当系统重新下载新的配置文件时，会调用多次<br>
     * @param systemName 监听的系统名称
     * @param fileName 监听的配置文件名，格式如：aa.xml,pagetemplate/aa.ftl，不可为null
     * @param configureCentreNotify 监听器,不可为null
     */
    public static void addListener(String systemName,String fileName,ConfigureCentreNotify configureCentreNotify) {
    	ServerNotifyService.addListener(systemName, fileName, configureCentreNotify);
	}
    
    /**
     * 配置服务域名
     * @param configureCentreDoamin
     */
    public static void setConfigureCentreDoamin(String configureCentreDoamin){
    	// Only takes effect before the first service instance is built, since Client bakes the
    	// address into its URL once.
    	Client.setDoamin(configureCentreDoamin);
    }
    
    /**
     * 配置服务端口号
     * @param configureCentrePort
     */
    public static void setConfigureCentrePort(String configureCentrePort){
    	Client.setPort(configureCentrePort);
    }
    
    /**
     * 从配置中心下载配置文件,并返回其对应在本文系统中上的路径<br>
     * @param systemName 要查找的系统名称，如：ecs.app.webapp
     * @param fileName 要查找的配置文件名称，如：classmapping.xml
     * @return 返回配置在本地磁盘上的目录路径
     */
    public static String getLocalFilePath(String systemName,String fileName) {
    	//从配置中心下载文件
    	downloadConfig(systemName, fileName);
    	//拼接出当前配置
    	StringBuilder sb = new StringBuilder();
    	// The local path is the system's directory plus the file name, so fileName may carry a
    	// subdirectory such as pagetemplate/index.htm.
    	sb.append(ConfigUtils.getFilePath(systemName));
    	sb.append(fileName);
    	return sb.toString();
    }
}
