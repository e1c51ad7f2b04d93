/*
 * Client-side cache of configuration files keyed by project|file. It is filled by on-demand
 * download, by pushes from the configuration service, and by a local disk copy as fallback.
 * getSysConfigFileByte loads a missing entry under the class lock, writes it to disk and caches
 * it. receiveServerPushData replaces an entry when its version differs, rewrites the file and
 * fires ServerNotifyService listeners. The static map is shared by all callers; putCache,
 * getFromCache and removeMapElement synchronize on the class object, which is the same lock held
 * during a download.
 */
package com.hc360.config.manager.util;

import com.hc360.config.core.Client;
import com.hc360.config.core.TimedTask_ConfigFile;
import com.hc360.config.manager.bo.ConfigFileObj;
import com.hc360.config.service.ConfigureService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ServerInvokerHelper {
    private static Logger log = Logger.getLogger(ServerInvokerHelper.class);

    /** 缓存所有配置文件变量 */
    private static Map<String, ConfigFileObj> configFileMap = new ConcurrentHashMap<String, ConfigFileObj>();

    /** 类加载时启动配置文件版本比较的守护线程 */
    static {
        // Runs on first use of the class, so the TimedTask_ConfigFile thread starts before any
        // file is requested. As a daemon thread it does not keep the JVM alive.
        Thread thread = new Thread(new TimedTask_ConfigFile());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 配置服务的IP（域名）
     * 
     * @param domain 注意这里是域名，不是域名或IP加端口
     */
    public static void setConfigureCentreDoamin(String domain) {
        Client.setDoamin(domain);
    }

    /**
     * 配置服务的port
     * 
     * @param port 配置服务端口
     */
    public static void setConfigureCentrePort(String port) {
        Client.setPort(port);
    }

    /**
     * 
     * @param versionMap 业务模块 所有配置文件的 key version
     * @return 比较结果
     * @throws Exception
     */
    public static String[] configFileVersionCompare(Map<String, String> versionMap) throws Exception {
        // Returns null without calling out when Client gives no service instance. Any service
        // error is logged and rethrown wrapped in a checked Exception.
        String keys[] = null;

        ConfigureService service = Client.getConfigureServiceInstance();
        if (service != null) {
            try {
                keys = service.configFileVersionCompareService(versionMap);
            } catch (Exception e) {
                log.error("ServerInvokerHelper.getConfigFileFromConfigure(projectName, configFileName)异常.", e);
                throw new Exception(e);
            }
        }
        return keys;
    }

    /**
     * Both names are trimmed, so " demo " and "demo" share one entry. A cache hit returns at once.
     * A miss is resolved under the class lock with a second check, so concurrent callers for the
     * same key cause only one download.
     */
    public static byte[] getSysConfigFileByte(String projectName, String fileName) {
        if (projectName == null) {
            throw new RuntimeException("projectName is null,无法下载配置文件");
        }
        if (fileName == null) {
            throw new RuntimeException("fileName is null,无法下载配置文件");
        }
        projectName = projectName.trim();
        fileName = fileName.trim();
        String key = projectName + "|" + fileName;

        if (getFromCache(key) != null) {
            ConfigFileObj configFileObj = getFromCache(key);
            return configFileObj.getConfigFileData();
        } else {
            if (log.isDebugEnabled()) {
                log.debug("from map get config file (" + projectName + "|" + fileName + ") is false.");
            }
            synchronized (ServerInvokerHelper.class) {
                if (getFromCache(key) != null) {
                    ConfigFileObj configFileObj = getFromCache(key);
                    return configFileObj.getConfigFileData();
                }
                // Any failure in this block, including a null download result, falls through to
                // the local-file branch below.
                try {
                    log.debug("from configure get config file (" + projectName + "|" + fileName + ") is START.");
                    ConfigFileObj configFileObj = null;

                    try {
                        // A null service makes the next call throw NullPointerException, which is
                        // caught and logged, leaving configFileObj null.
                        ConfigureService service = Client.getConfigureServiceInstance();
                        configFileObj = service.getConfigFileFromConfigure(projectName, fileName);
                    } catch (Exception e) {
                        log.error("向配置管理中心下载配置文件发生异常.", e);
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("from configure get config file (" + projectName + "|" + fileName + ") is END.");
                    }

                    // The entry is cached whatever writeFile returns, since its boolean result is
                    // not checked.
                    if (configFileObj != null) {
                        if (log.isDebugEnabled()) {
                            log.debug("from configure get config file (" + projectName + "|" + fileName + " is success.");
                        }
                        // 将配置文件写入本地
                        writeFile(configFileObj);
                        // 成功下载配置文件之后，将数据放入内存
                        putCache(key, configFileObj);
                        if (log.isDebugEnabled()) {
                            log.debug("from configure get config file (" + projectName + "|" + fileName + ")is success and put value to map.");
                        }
                    } else {
                        throw new RuntimeException("通过网络从配置管理中心下载配置文件失败");
                    }
                } catch (Exception e) {
                    // 下载失败时读取本地配置文件
                    try {
                        // getConfigFileByte returns null instead of throwing when the file cannot
                        // be read, so the cached local entry can hold null data. Its empty version
                        // means any later push is accepted.
                        byte[] data = ConfigUtils.getConfigFileByte(projectName, fileName);
                        if (log.isDebugEnabled()) {
                            log.debug("read config file from loacal (" + projectName + "|" + fileName + ")is success.");
                        }
                        ConfigFileObj configFileObj_local = new ConfigFileObj();
                        configFileObj_local.setFileVer("");
                        configFileObj_local.setConfigFileData(data);
                        configFileObj_local.setFileName(fileName);
                        configFileObj_local.setProjectName(projectName);
                        // 读取本地配置文件之后，将数据放入内存
                        putCache(key, configFileObj_local);
                        if (log.isDebugEnabled()) {
                            log.debug("read config file from loacal (" + projectName + "|" + fileName + ")is success and put value to map.");
                        }
                    } catch (Exception ex) {
                        if (log.isDebugEnabled()) {
                            log.debug("read config file from loacal (" + projectName + "|" + fileName + ") error.", ex);
                        }
                    }
                }
            }
        }
        // The data is null when neither the service nor the local file produced bytes, and the
        // caller then receives null.
        ConfigFileObj configFileObj = getFromCache(key);
        return configFileObj.getConfigFileData();
    }

    /**
     * Loads through getSysConfigFileByte first so the trimmed key is in the cache, then parses the
     * cached bytes by file type with OldUtils. Null names throw there before the trim on the next
     * line is reached.
     */
    public static Object getSysConfigFile(String projectName, String fileName) {
        getSysConfigFileByte(projectName, fileName);
        String key = projectName.trim() + "|" + fileName.trim();
        ConfigFileObj configFileObj = getFromCache(key);

        return OldUtils.configFileObj2Document(configFileObj, projectName, fileName);
    }

    /**
     * 接受配置服务端发送过来的有更新的数据
     * 
     * @param configFileObj
     * @return 是否成功更新
     */
    public static boolean receiveServerPushData(ConfigFileObj configFileObj) {
        if (configFileObj == null) {
            return false;
        }
        // Unlike in getSysConfigFileByte, this key is not trimmed, so it matches a cached entry
        // only when the pushed names carry no surrounding spaces.
        String key = configFileObj.getProjectName() + "|" + configFileObj.getFileName();

        // A push for a key that was never loaded leaves this null, and is then taken as new.
        ConfigFileObj configureInstance = getFromCache(key);

        // 获取本地版本号
        String version_local = configureInstance == null ? null : configureInstance.getFileVer();
        // 获取远端版本号
        String version_remote = configFileObj.getFileVer();
        // 如果版本号无差异，说明是服务端的误通知
        if (version_local != null && !"".equalsIgnoreCase(version_local.trim()) && version_remote != null && !"".equalsIgnoreCase(version_remote.trim())) {
            // The push is dropped only when both versions are non-blank and equal after trimming,
            // ignoring case. Local "v3" and remote " V3 " return false, while a blank on either
            // side lets the push through.
            if (version_remote.trim().equalsIgnoreCase(version_local.trim())) {
                if (log.isDebugEnabled()) {
                    String msg = "误通知--配置文件版本号相同,判定是误通知,key:" + key + ",远端version：" + version_remote + ",本地version:" + version_local;
                    log.debug(msg);
                }
                return false;
            }
        }

        // Writing, caching and notifying run in that order, so the entry is cached before
        // listeners are called. An exception from any step returns false, but a false from
        // writeFile does not.
        try {
            // 将配置文件写入本地
            writeFile(configFileObj);
            // 将推送的数据存入内存
            putCache(key, configFileObj);
            // 通知客户端，配置文件有更新
            ServerNotifyService.notifyClient(configFileObj.getFileName(), configFileObj.getProjectName());
        } catch (Exception e) {
            log.error("ServerInvokerHelper.receiveServerPushData() error.", e);
            return false;
        }
        return true;
    }

    /**
     * 写配置文件到本地文件系统
     * 
     * @param configFileObj
     * @return 是否写入成功
     */
    private static boolean writeFile(ConfigFileObj configFileObj) {
        // Refuses names that resolve outside the project directory. For project "demo", fileName
        // "../other/a.properties" stays under the root but fails the project check and returns
        // false. Subdirectories inside the project are created as needed, and the file is
        // overwritten whole.
        byte[] data = configFileObj.getConfigFileData();
        String projectName = configFileObj.getProjectName();
        String fileName = configFileObj.getFileName();

        // 目录变量
        File file = new File(ConfigUtils.getFilePath(projectName));
        String path = file.getAbsolutePath();

        // 文件变量
        File f = new File(ConfigUtils.getFilePath(projectName), fileName);
        String filePathName = f.getAbsolutePath();

        try {
            // getFilePath("") is the base directory shared by all projects, so a projectName such
            // as "../x" fails this first check.
            File root = new File(ConfigUtils.getFilePath(""));
            if (!isUnderDir(root, f) || !isUnderDir(file, f)) {
                log.error("配置文件路径不在配置目录内:" + filePathName);
                return false;
            }
        } catch (IOException e) {
            log.error("解析本地配置文件路径:" + filePathName + " 失败.", e);
            return false;
        }

        // 创建文件所在的目录，文件名可带子目录，如pagetemplate/index.htm
        File dir = f.getParentFile();
        if (!dir.exists()) {
            synchronized (dir) {
                // isDirectory covers the case where another thread created the directory between
                // exists and mkdirs, which makes mkdirs return false.
                if (dir.mkdirs() || dir.isDirectory()) {
                    log.error("文件目录创建成功:" + path);
                } else {
                    log.error("文件目录创建失败:" + path);
                    return false;
                }
            }
        }

        try (FileOutputStream fw = new FileOutputStream(f)) {
            fw.write(data);
        } catch (IOException e) {
            log.error("向本地写配置文件:" + filePathName + " 失败.", e);
            return false;
        }

        return true;
    }

    /**
     * 判断文件是否位于指定目录之下
     */
    private static boolean isUnderDir(File dir, File target) throws IOException {
        // Canonical paths resolve .. and symbolic links before comparing. The appended separator
        // stops /monitor/configure/demo2/a from counting as under /monitor/configure/demo.
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return target.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * 放置缓存变量
     */
    static synchronized void putCache(String key, ConfigFileObj configFileObj) {
        // Static synchronized, so it waits while another thread holds the class lock for a
        // download.
        configFileMap.put(key, configFileObj);
    }

    /**
     * 获取缓存变量
     */
    private synchronized static ConfigFileObj getFromCache(String key) {
        return configFileMap.get(key);
    }

    /**
     * 返回Map变量
     */
    static Map<String, ConfigFileObj> getConfigFileMap() {
        // Returns the live map, not a copy; changes made through it bypass the class lock.
        return configFileMap;
    }

    /**
     * Holds the class lock, so it cannot interleave with a download; an absent key is a no-op.
     */
    public synchronized static void removeMapElement(String key) {
        if (configFileMap.get(key) != null) {
            configFileMap.remove(key);
        }
    }

    /**
     * 获取缓存中的文件版本
     * 
     */
    public static Map<String, String> getConfigFileVersionMap() {
        // Builds a fresh HashMap snapshot of key to version. Entries loaded from local disk
        // contribute an empty version, and an empty cache gives an empty map, not null.
        Map<String, String> map = new HashMap<String, String>();
        if (configFileMap.size() > 0) {
            for (Map.Entry<String, ConfigFileObj> entry : configFileMap.entrySet()) {
                if (entry != null) {
                    map.put(entry.getKey(), entry.getValue().getFileVer());
                }
            }
            return map;
        } else {
            return map;
        }
    }
}
