package com.hc360.config;

import centre.ConfigureCentre;

import com.hc360.config.manager.util.ConfigUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Starts the configure centre stand-in once per test run, on a free port and a new data folder,
 * and points the library at it before its first use.
 */
public class TestCentre {

	private static File data;
	private static int port;

	/**
	 * Test classes share one centre. data is set last, so a failed start leaves it null and the
	 * next call tries again.
	 */
	public static synchronized File start() throws IOException {
		if (data == null) {
			File folder = Files.createTempDirectory("centre").toFile();
			// Port 0 lets the system pick a free port, which getPort reads back.
			ConfigureCentre centre = new ConfigureCentre(0, folder);
			Thread thread = new Thread(centre);
			// A daemon, so the accept loop does not keep the JVM alive after the tests.
			thread.setDaemon(true);
			thread.start();
			port = centre.getPort();
			pointAtCentre();
			data = folder;
		}
		return data;
	}

	public static void pointAtCentre() {
		ConfigureCentreHelper.setConfigureCentreDoamin("127.0.0.1");
		ConfigureCentreHelper.setConfigureCentrePort(String.valueOf(port));
	}

	/**
	 * Writes a file of the centre's data folder, or of the library's disk folder for a system, in
	 * one move, so that the centre's pushes never read it half written.
	 */
	public static void write(File folder, String path, String content) throws IOException {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		// The temporary file goes into the target's folder, so the atomic move stays on one file
		// system.
		Path written = Files.write(File.createTempFile("test", null, file.getParentFile()).toPath(),
				content.getBytes(StandardCharsets.UTF_8));
		Files.move(written, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes what earlier runs left on disk for a test system.
	 */
	public static File clearDisk(String system) throws IOException {
		File folder = new File(ConfigUtils.getFilePath(system));
		if (folder.exists()) {
			try (Stream<Path> paths = Files.walk(folder.toPath())) {
				// Reverse order deletes children before their folders.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		return folder;
	}

	public static String text(byte[] data) {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}
}
