/*
 * Records the outcome of pushing one configuration file to one client address, with state and
 * result kept as digit strings. One constructor builds a finished push (state "2") stamped with
 * the current time, a result and a failure reason. The other builds a waiting entry (state "0")
 * that has no result, time or reason. Fields are set only through the constructors, and the
 * getters expose them read-only.
 */
package com.hc360.config.manager.bo;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

/**
 * 客户端推送配置文件监控对象
 * <p/>
 */
public class ClientPushObject implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 配置文件ID，对应配置文件记录中的主键
     */
    private Integer configId;

    /**
     * 项目名
     */
    private String projectName;

    /**
     * 配置文件名
     */
    private String fileName;

    /**
     * 客户端地址
     */
    private String clientAdd;

    /**
     * 推送状态 0-等待推送 1-推送中 2-推送结束
     */
    private String pushState;

    /**
     * 推送结果 0-推送失败 1-推送成功
     */
    private String pushResult;

    /**
     * 推送时间
     */
    private Timestamp pushTime;

    /**
     * 推送失败原因
     */
    private String failureReasons;

    /**
     * Builds a completed push record. isSuccess true gives result "1" and an empty failure reason;
     * false gives "0" and keeps failmsg. The int configId is boxed into the Integer field.
     */
    public ClientPushObject(int configId, String projectName, String fileName, String ip, boolean isSuccess, String failmsg) {
        this.configId = configId;
        this.projectName = projectName;
        this.fileName = fileName;
        this.clientAdd = ip;
        this.pushState = "2";
        this.pushResult = isSuccess ? "1" : "0";
        this.pushTime = new Timestamp(new Date().getTime());

        if (!isSuccess) {
            this.failureReasons = failmsg;
        } else {
            this.failureReasons = "";
        }
    }

    /**
     * Builds a waiting record, so getPushResult, getPushTime and getFailureReasons return null for
     * this object.
     */
    public ClientPushObject(Integer configId, String projectName, String fileName, String ip) {
        this.configId = configId;
        this.projectName = projectName;
        this.fileName = fileName;
        this.clientAdd = ip;
        this.pushState = "0";
    }

    public Integer getConfigId() {
        return configId;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getClientAdd() {
        return clientAdd;
    }

    public String getPushState() {
        return pushState;
    }

    public String getPushResult() {
        return pushResult;
    }

    /**
     * The stored java.sql.Timestamp is handed out typed as java.util.Date.
     */
    public Date getPushTime() {
        return pushTime;
    }

    public String getFailureReasons() {
        return failureReasons;
    }
}
