/*
 * Registry of update listeners that ServerInvokerHelper.receiveServerPushData calls after caching
 * a pushed file. Registration trims names and refuses duplicates. notifyClient looks up the same
 * trimmed project|file key and calls the listener on the caller's thread. The registry is a plain
 * HashMap with no locking, shared by all the static methods.
 */
package com.hc360.config.manager.util;

import com.hc360.config.ConfigureCentreNotify;
import com.hc360.config.manager.po.ConfigFileNotify;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 配置服务业务应用通知管理类
 * <p/>
 */
public class ServerNotifyService {
    private final static Logger log = Logger.getLogger(ServerNotifyService.class);
    /**
     * 监听回调接口,这里进行关联回调
     */
    private static Map<String, ConfigFileNotify> map = new HashMap<String, ConfigFileNotify>();

    /**
     * 增加项目下所有配置文件的回调通知接口,该方法已废弃
     *
     * @param projectName              项目名
     * @param configFileUpdateNotify   配置文件更新通知接口
     */
    @Deprecated
    public static void addListener(String projectName, ConfigFileNotify configFileUpdateNotify) {
        // Keys by project name alone and silently keeps the first listener; notifyClient looks up
        // only project|file keys.
        if (map.get(projectName) == null) {
            map.put(projectName, configFileUpdateNotify);
        }
    }

    /**
     * 增加项目下的某个指定文件的回调通知接口
     *
     * @param projectName              项目名
     * @param fileName                 文件名
     * @param configFileUpdateNotify   配置文件更新通知接口
     */
    public static void addListener(String projectName, String fileName, ConfigFileNotify configFileUpdateNotify) {
        if (projectName == null) {
            throw new RuntimeException("projectName is null,无法注册通知事件");
        }
        if (fileName == null) {
            throw new RuntimeException("fileName is null,无法注册通知事件");
        }
        projectName = projectName.trim();
        fileName = fileName.trim();
        String key = projectName + "|" + fileName;
        // A second registration for the same key is logged and throws, leaving the first listener
        // in place.
        if (map.get(key) == null) {
            map.put(key, configFileUpdateNotify);
        } else {
            String message = projectName + "工程的" + fileName + "文件已注册过通知事件，不要重复注册，请检查业务代码。";
            log.error(message);
            throw new RuntimeException(message);
        }
    }

    /**
     * 根据项目名和文件名通知业务应用重新加载配置文件
     *
     * @param fileName    文件名
     * @param projectName 项目名
     */
    public static void notifyClient(String fileName, String projectName) {
        // Null names are ignored silently, and a key with no listener does nothing.
        if (projectName == null) {
            return;
        }
        if (fileName == null) {
            return;
        }
        projectName = projectName.trim();
        fileName = fileName.trim();
        String key = projectName + "|" + fileName;
        ConfigFileNotify cfn = map.get(key);
        if (cfn != null && cfn instanceof ConfigFileNotify) {
            cfn.notifyUpdate(fileName);
        }

        // A listener that is also a ConfigureCentreNotify gets this two-argument call in addition
        // to notifyUpdate(fileName) above.
        if (cfn != null && cfn instanceof ConfigureCentreNotify) {
            ((ConfigureCentreNotify) cfn).notifyUpdate(projectName, fileName);
        }
    }
}
