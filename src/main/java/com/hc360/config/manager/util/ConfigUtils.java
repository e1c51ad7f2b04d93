/*
 * Static helpers that locate and read the local copies of configuration files. getFilePath picks a
 * per-project directory based on the operating system name. The key helpers split cache keys of
 * the form project|file. getConfigFileByte reads a file from that directory, and
 * ServerInvokerHelper uses it as its fallback when a download fails.
 */
package com.hc360.config.manager.util;

import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;

/**
 * 配置服务配置信息工具类
 * <p/>
 */
public class ConfigUtils {
    private static Logger log = Logger.getLogger(ConfigUtils.class);
    private static final String WindowsOSName = "Windows";

    /**
     * Collapses any name containing "Windows" to its first seven characters, so "Windows 10"
     * becomes "Windows" and the equality test in getFilePath matches.
     */
    public static String getOSName() {
        String osName = System.getProperty("os.name");
        if (osName.indexOf(WindowsOSName) != -1) {
            return osName.substring(0, WindowsOSName.length());
        }
        return osName;
    }

    public static String getFileSeparator() {
        return System.getProperty("file.separator");
    }

    /**
     * For project "demo" this gives C:\configfile\demo\ on Windows and /monitor/configure/demo/
     * elsewhere; the trailing separator is always present.
     */
    public static String getFilePath(String projectName) {
        String filePath = null;
        if (WindowsOSName.equals(getOSName())) {
            filePath = "C:" + getFileSeparator() + "configfile" + getFileSeparator() + projectName + getFileSeparator();
        } else {
            filePath = getFileSeparator() + "monitor" + getFileSeparator() + "configure" + getFileSeparator() + projectName + getFileSeparator();
        }
        return filePath;
    }

    /**
     * Takes the text after the last dot, lower-cased: "app.XML" gives "xml". A name with no dot
     * comes back whole, in lower case.
     */
    public static String getFileType(String fileName) {
        if (fileName == null) {
            return "";
        }
        return fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length()).toLowerCase();
    }

    public static String getFileName(String key) {
        if (key == null) {
            return "";
        }
        // With no '|' in the key, indexOf is -1, so the whole key is returned.
        return key.substring(key.indexOf('|') + 1, key.length());
    }

    public static String getProjectName(String key) {
        if (key == null) {
            return "";
        }
        // With no '|' in the key, the end index is -1 and substring throws
        // StringIndexOutOfBoundsException.
        return key.substring(0, key.indexOf('|'));
    }

    /**
     * Any failure to open or read the file is logged and gives a null result instead of an
     * exception.
     */
    public static byte[] getConfigFileByte(String projectName, String fileName) throws Exception {
        String filePath = getFilePath(projectName);
        byte[] data = null;
        try (FileInputStream fis = new FileInputStream(new File(filePath, fileName))) {
            int length = fis.available();
            data = new byte[fis.available()];
            fis.read(data, 0, length);

        } catch (Exception e) {
            data = null;
            log.error("ReadLocalFileHelper.readLocalFile(filePath " + filePath + ",fileName " + fileName + ")读取文件异常.", e);
        }
        return data;
    }
}
