package centre;

import com.hc360.config.manager.bo.ConfigFileObj;
import com.hc360.config.manager.util.ConfigUtils;
import com.hc360.secret.SecretHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Stand-in of the configure centre server (it can't be had here). Started with a port and a data
 * folder, it answers by method name the calls that the library makes, in the message format of
 * the RSF stand-in (com.hc360.rsf.config.ClientConfig): it reads {id, method name, arguments} and
 * writes {id, result, exception}.
 * <ul>
 * <li>a config file is &lt;data&gt;/&lt;project&gt;/&lt;file&gt;, its version the MD5 digest of its content;</li>
 * <li>key sets are in &lt;data&gt;/secretkey.properties: &lt;system&gt;.password, .publicKey, .privateKey,
 * .version;</li>
 * <li>about once a second it looks again at what each client has fetched, and pushes
 * {null, method name, data} for a config file or key set that changed.</li>
 * </ul>
 */
public class ConfigureCentre implements Runnable {

	private static Logger log = Logger.getLogger(ConfigureCentre.class);

	private final File data;
	private final ServerSocket server;
	private final Set<Connection> connections = ConcurrentHashMap.newKeySet();

	public ConfigureCentre(int port, File data) throws IOException {
		this.data = data;
		this.server = new ServerSocket(port);
		ScheduledExecutorService pusher = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "centre-pusher");
			thread.setDaemon(true);
			return thread;
		});
		pusher.scheduleWithFixedDelay(() -> {
			for (Connection connection : connections) {
				try {
					connection.pushChanges();
				} catch (Exception e) {
					log.error("push failed", e);
				}
			}
		}, 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * @param args port, data folder
	 */
	public static void main(String[] args) throws IOException {
		ConfigureCentre centre = new ConfigureCentre(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("configure centre stand-in on port " + centre.getPort() + ", data in " + centre.data.getAbsolutePath());
		centre.run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void run() {
		while (true) {
			try {
				Connection connection = new Connection(server.accept());
				connection.setDaemon(true);
				connection.start();
			} catch (IOException e) {
				log.error("accept failed", e);
			}
		}
	}

	private ConfigFileObj configFile(String key) throws Exception {
		String projectName = ConfigUtils.getProjectName(key);
		String fileName = ConfigUtils.getFileName(key);
		File file = new File(new File(data, projectName), fileName);
		if (!file.isFile()) {
			return null;
		}
		byte[] content = Files.readAllBytes(file.toPath());
		ConfigFileObj configFileObj = new ConfigFileObj();
		configFileObj.setProjectName(projectName);
		configFileObj.setFileName(fileName);
		configFileObj.setFileType(ConfigUtils.getFileType(fileName));
		configFileObj.setConfigFileData(content);
		configFileObj.setFileVer(new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)).toString(16));
		return configFileObj;
	}

	private Properties keys() throws IOException {
		Properties keys = new Properties();
		File file = new File(data, "secretkey.properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				keys.load(in);
			}
		}
		return keys;
	}

	/**
	 * @return {publicKey, privateKey, version}, or null where the system has no full key set
	 */
	private static String[] keySet(Properties keys, String system) {
		String[] keySet = {keys.getProperty(system + ".publicKey"), keys.getProperty(system + ".privateKey"),
				keys.getProperty(system + ".version")};
		return Arrays.asList(keySet).contains(null) ? null : keySet;
	}

	private class Connection extends Thread {
		private final Socket socket;
		private ObjectOutputStream out;
		/** what this client fetched: "project|file" to version, and system to key set, as last sent */
		private final Map<String, String> files = new ConcurrentHashMap<String, String>();
		private final Map<String, String> keySets = new ConcurrentHashMap<String, String>();

		Connection(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				out = new ObjectOutputStream(socket.getOutputStream());
				out.flush();
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				connections.add(this);
				while (true) {
					Object[] request = (Object[]) in.readObject();
					Object result = null;
					Exception error = null;
					try {
						result = answer((String) request[1], (Object[]) request[2]);
					} catch (Exception e) {
						error = e;
					}
					send(new Object[] {request[0], result, error});
				}
			} catch (Exception e) {
				log.info("client " + socket.getRemoteSocketAddress() + " left: " + e);
			} finally {
				connections.remove(this);
				try {
					socket.close();
				} catch (IOException e) {
					log.debug("close failed", e);
				}
			}
		}

		private synchronized void send(Object[] message) throws IOException {
			out.writeObject(message);
			out.flush();
			out.reset();
		}

		@SuppressWarnings("unchecked")
		private Object answer(String method, Object[] args) throws Exception {
			if ("getConfigFileFromConfigure".equals(method)) {
				String key = args[0] + "|" + args[1];
				ConfigFileObj configFileObj = configFile(key);
				if (configFileObj != null) {
					files.put(key, configFileObj.getFileVer());
				}
				return configFileObj;
			}
			if ("configFileVersionCompareService".equals(method)) {
				List<String> changed = new ArrayList<String>();
				for (Map.Entry<String, String> entry : ((Map<String, String>) args[0]).entrySet()) {
					ConfigFileObj configFileObj = configFile(entry.getKey());
					if (configFileObj != null && !configFileObj.getFileVer().equals(entry.getValue())) {
						changed.add(entry.getKey());
					}
				}
				return changed.toArray(new String[0]);
			}
			if ("getSecretKey".equals(method)) {
				String system = SecretHelper.decrypt((String) args[0]);
				Properties keys = keys();
				String[] keySet = keySet(keys, system);
				if (keySet == null || !SecretHelper.decrypt((String) args[1]).equals(keys.getProperty(system + ".password"))
						|| args[2] != null && !SecretHelper.decrypt((String) args[2]).equals(keySet[2])) {
					return null;
				}
				keySets.put(system, Arrays.toString(keySet));
				return keySet;
			}
			if ("getPublicKey".equals(method)) {
				return keys().getProperty(SecretHelper.decrypt((String) args[0]) + ".publicKey");
			}
			throw new UnsupportedOperationException("the configure centre stand-in has no " + method);
		}

		private void pushChanges() throws Exception {
			for (Map.Entry<String, String> entry : files.entrySet()) {
				ConfigFileObj configFileObj = configFile(entry.getKey());
				if (configFileObj != null && !configFileObj.getFileVer().equals(entry.getValue())) {
					entry.setValue(configFileObj.getFileVer());
					send(new Object[] {null, "getConfigFileFromConfigure", configFileObj});
				}
			}
			Properties keys = keys();
			for (Map.Entry<String, String> entry : keySets.entrySet()) {
				String[] keySet = keySet(keys, entry.getKey());
				if (keySet != null && !Arrays.toString(keySet).equals(entry.getValue())) {
					entry.setValue(Arrays.toString(keySet));
					send(new Object[] {null, "getSecretKey", new String[] {keySet[0], keySet[1], keySet[2], entry.getKey()}});
				}
			}
		}
	}
}
