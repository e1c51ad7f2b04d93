/*
 * Turns the raw bytes of a cached configuration file into a parsed object chosen by the file-name
 * suffix: a dom4j Document for xml, a commons-configuration Configuration for properties, and a
 * json-lib JSONObject for json. configFileObj2Document does the dispatch and delegates to readXML,
 * getPropertiesConfig or getJSONObject. ServerInvokerHelper.getSysConfigFile calls it after making
 * sure the file is in the cache.
 */
package com.hc360.config.manager.util;

import com.hc360.config.manager.bo.ConfigFileObj;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.sf.json.JSONObject;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.FileConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class OldUtils {
    private static Logger log = Logger.getLogger(OldUtils.class);

    /** 文件类型xml */
    public static final String FILE_TYPE_XML = "xml";
    /** 文件类型properties */
    public static final String FILE_TYPE_PROPERTIES = "properties";
    /** 文件类型json */
    public static final String FILE_TYPE_JSON = "json";

    /**
     * The type comes from the file name stored in configFileObj, not from the fileName argument.
     * An unknown or missing suffix is logged and yields null, so callers must handle a null
     * result.
     */
    public static Object configFileObj2Document(ConfigFileObj configFileObj, String projectName, String fileName) {
        String fileType = ConfigUtils.getFileType(configFileObj.getFileName());
        // Null data makes the String constructor below throw NullPointerException before any type
        // is checked. The string is built for every type, though only the json branch uses it.
        byte[] configFileData = configFileObj.getConfigFileData();
        //XXX 这里注意，new String()不传递参数，则获取的字符串默认的是当前操作系统默认的编码
        String fileStr = new String(configFileData);

        // 按文件类型封装为对应的配置对象
        if (OldUtils.FILE_TYPE_XML.equals(fileType)) {
            Document document = null;
            try {
                document = readXML(configFileObj);
            } catch (Exception e) {
                // Parse errors from readXML surface as an unchecked RuntimeException that wraps
                // the cause.
                throw new RuntimeException("生成Document对象异常", e);
            }

            if (log.isDebugEnabled()) {
                log.debug("wrap value to org.dom4j.Document success.");
            }
            return document;
        } else if (FILE_TYPE_PROPERTIES.equals(fileType)) {
            // Properties bytes are handed over undecoded; PropertiesConfiguration applies its own
            // encoding when loading.
            Configuration prop = getPropertiesConfig(configFileData);
            if (log.isDebugEnabled()) {
                log.debug("wrap value org.apache.commons.configuration.Configuration success");
            }
            return prop;
        } else if (FILE_TYPE_JSON.equals(fileType)) {
            return getJSONObject(fileStr);
        } else {
            log.error("sorry,validate file type exception. not a validate file. return null.");
            return null;
        }
    }

    /**
     * 读取xml文件，生成document对象
     *
     * @param configFileObj 配置文件对象
     */
    public static Document readXML(ConfigFileObj configFileObj) throws Exception {
        // 将字节数组包装为输入流
        ByteArrayInputStream is = new ByteArrayInputStream(configFileObj.getConfigFileData());
        // 定义SAX读取器
        SAXReader reader = new SAXReader();
        // 不解析外部实体
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // External general and parameter entities and the external DTD are all turned off, so the
        // parser never fetches referenced outside content.
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // 读入到内存中
        Document document = reader.read(is);

        return document;
    }

    /**
     * Loads properties from the bytes into a new PropertiesConfiguration. A load error is only
     * logged, so the returned object may hold few or no keys instead of signalling failure. The
     * stream is closed in finally in every case.
     */
    public static Configuration getPropertiesConfig(byte[] configFileData) {
        InputStream in = new ByteArrayInputStream(configFileData);
        FileConfiguration fc = null;
        try {
            fc = new PropertiesConfiguration();
            fc.load(in);
        } catch (Exception ex) {
            log.error("ServerInvokerHelper.getPropertiesConfig():: throws exception.", ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                log.error("ServerInvokerHelper.getPropertiesConfig() error.", e);
            }
        }
        return fc;
    }

    public static JSONObject getJSONObject(String jsontxt) {
        // Only the '[' and ']' that wrap the whole text are removed; e.g. "[{\"a\":[1,2]}]" becomes
        // "{\"a\":[1,2]}" before parsing.
        jsontxt = jsontxt.trim();
        if (jsontxt.startsWith("[") && jsontxt.endsWith("]")) {
            jsontxt = jsontxt.substring(1, jsontxt.length() - 1);
        }

        // 转化json对象
        JSONObject obj = JSONObject.fromObject(jsontxt);
        return obj;
    }
}
