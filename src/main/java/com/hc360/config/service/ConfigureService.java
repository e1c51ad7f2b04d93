/*
 * Declares the configuration-service contract: loading a config file by project and file name,
 * comparing client-reported versions against the server's, and tracking update notifications and
 * push state.
 */
package com.hc360.config.service;

import com.hc360.config.manager.bo.ClientPushObject;
import com.hc360.config.manager.bo.ConfigFileObj;

import java.util.List;
import java.util.Map;

public interface ConfigureService {

    /**
     * 获取配置文件
     */
    ConfigFileObj getConfigFileFromConfigure(String projectName, String fileName) throws Exception;

    /**
     * 对比版本：客户端配置versions 和 服务器versions
     * @return 放回需要发送给客户端的配置文件内容
     */
    String[] configFileVersionCompareService(Map<String, String> versionsFromClient) throws Exception;

    /**
     * 服务器向服务端发送接收请求
     */
    boolean serverReceivedUpdateNotify(String serverIp);

    /**
     * Records the push state of the update given by updateId for the listed client push objects,
     * reporting success as a boolean.
     */
    boolean updateServerPushState(Integer updateId, List<ClientPushObject> serverIps) throws Exception;

}
