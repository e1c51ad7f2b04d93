/*
 * Carries one configuration file between the configuration service and the local cache in
 * ServerInvokerHelper: raw bytes, version, project, file name and type, record id and an update
 * flag. It is a plain mutable holder. ServerInvokerHelper keys it by projectName|fileName, and
 * OldUtils parses its bytes according to the file-name suffix.
 */
package com.hc360.config.manager.bo;

import java.io.Serializable;

/**
 * 配置文件实体对象
 * <p/>
 */
public class ConfigFileObj implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Compared trimmed and case-insensitively with a pushed version. Copies read from local disk
     * get an empty string, which lets any later push replace them.
     */
    private String fileVer;

    /**
     * Raw file bytes; OldUtils decodes them with the platform default charset when a string is
     * needed.
     */
    private byte[] configFileData;

    private String fileName;

    private String projectName;

    private String fileType;

    private Integer configFileId;

    /**
     * Defaults to false when the no-argument constructor is used.
     */
    private boolean updateFlag;

    /**
     * 无 参数的构造函数
     */
    public ConfigFileObj() {}

    /**
     * 构造函数
     *
     * @param updateFlag 配置文件是否有更新标志
     * @param version    远程配置文件版本号
     */
    public ConfigFileObj(boolean updateFlag, String version) {
        this.fileVer = version;
        this.updateFlag = updateFlag;
    }

    public String getFileVer() {
        return fileVer;
    }

    public void setFileVer(String fileVer) {
        this.fileVer = fileVer;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public byte[] getConfigFileData() {
        return configFileData;
    }

    public void setConfigFileData(byte[] configFileData) {
        this.configFileData = configFileData;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Integer getConfigFileId() {
        return configFileId;
    }

    public void setConfigFileId(Integer configFileId) {
        this.configFileId = configFileId;
    }

    public boolean getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(boolean updateFlag) {
        this.updateFlag = updateFlag;
    }
}
