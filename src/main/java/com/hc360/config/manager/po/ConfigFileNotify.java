package com.hc360.config.manager.po;

/**
 * 配置文件更新通知接口
 * <p/>
 */
public abstract class ConfigFileNotify {

    /**
     * 配置文件更新通知
     *
     * @param fileName 配置文件名
     */
    public abstract void notifyUpdate(String fileName);
}
