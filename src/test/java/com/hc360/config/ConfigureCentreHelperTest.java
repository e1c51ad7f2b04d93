/*
 * Tests ConfigureCentreHelper against the centre that TestCentre starts, for the system
 * test.helper. Each test writes a file either into the centre's folder for that system (centre) or
 * into the library's disk folder for it (disk). It then checks the bytes the helper returns, the
 * disk copy left behind, and the listener calls. All tests share one centre, the library's static
 * address, and what the helper has cached, so each test uses file names of its own.
 */
package com.hc360.config;

import static com.hc360.config.TestCentre.text;
import static com.hc360.config.TestCentre.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hc360.config.manager.bo.ConfigFileObj;
import com.hc360.config.manager.util.ServerInvokerHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigureCentreHelperTest {

	/**
	 * Names both this system's folder in the centre's data and the library's disk folder that
	 * setup empties.
	 */
	private static final String SYSTEM = "test.helper";
	private static File centre;
	private static File disk;

	@BeforeClass
	public static void startCentre() throws Exception {
		// TestCentre.start starts the centre only on its first call, so every test class of the
		// run shares one centre, its port and its data folder.
		centre = new File(TestCentre.start(), SYSTEM);
		// Emptying the disk folder means any disk copy seen below was made during this run.
		disk = TestCentre.clearDisk(SYSTEM);
	}

	@Test
	public void addressIsReadOnceWhenTheFirstServiceIsBuilt() throws Exception {
		// This first download builds the service with the centre's address. The unresolvable host
		// and port 1 set after it are expected to go unused, since a file written later still
		// arrives.
		ConfigureCentreHelper.downloadConfig(SYSTEM, "first.properties");
		ServerInvokerHelper.setConfigureCentreDoamin("unknown.host.invalid");
		ServerInvokerHelper.setConfigureCentrePort("1");
		try {
			write(centre, "later.properties", "a=1");
			assertEquals("a=1", text(ConfigureCentreHelper.downloadConfig(SYSTEM, "later.properties")));
		} finally {
			// Restores the centre's address so that a service built later, by any test, reaches
			// the centre.
			TestCentre.pointAtCentre();
		}
	}

	@Test
	public void downloadWritesTheFileToDiskAndCachesIt() throws Exception {
		write(centre, "download.properties", "b=2");
		// The padded name is expected to be trimmed before use.
		assertEquals("b=2", text(ConfigureCentreHelper.downloadConfig(SYSTEM, " download.properties ")));
		assertEquals("b=2", text(Files.readAllBytes(new File(disk, "download.properties").toPath())));
		new File(centre, "download.properties").delete();
		// The centre no longer holds the file, so this answer must come from what the helper
		// already loaded.
		assertEquals("b=2", text(ConfigureCentreHelper.downloadConfig(SYSTEM, "download.properties")));

		// A file that is neither on the centre nor on disk gives null, while a null system or file
		// name throws.
		assertNull(ConfigureCentreHelper.downloadConfig(SYSTEM, "nowhere.properties"));
		assertThrows(RuntimeException.class, () -> ConfigureCentreHelper.downloadConfig(null, "a.xml"));
		assertThrows(RuntimeException.class, () -> ConfigureCentreHelper.downloadConfig(SYSTEM, null));
	}

	@Test
	public void fileTheCentreLacksComesFromDisk() throws Exception {
		// Written only to disk, so the helper must fall back to its local copy when the centre
		// returns nothing.
		write(disk, "offline.properties", "c=3");
		assertEquals("c=3", text(ConfigureCentreHelper.downloadConfig(SYSTEM, "offline.properties")));
		// the disk copy is read and closed: no handle of this process stays on it
		for (File handle : new File("/proc/self/fd").listFiles()) {
			// Each entry of /proc/self/fd, which Linux provides, is a link to a file this process
			// holds open; getCanonicalPath follows that link.
			assertNotEquals(new File(disk, "offline.properties").getCanonicalPath(), handle.getCanonicalPath());
		}
	}

	@Test
	public void localPathOfAFileInASubfolderHoldsTheFile() throws Exception {
		write(centre, "pagetemplate/index.htm", "<p>index</p>");
		// The file exists only on the centre, so this call is expected to fetch it into the
		// matching subfolder of the disk folder.
		String path = ConfigureCentreHelper.getLocalFilePath(SYSTEM, "pagetemplate/index.htm");
		// Both sides go through new File(...).getPath() so that path separators are compared in
		// one form.
		assertEquals(new File(disk, "pagetemplate/index.htm").getPath(), new File(path).getPath());
		assertEquals("<p>index</p>", text(Files.readAllBytes(new File(path).toPath())));
	}

	@Test
	public void fileNameLeavingTheConfigureFolderIsNotWritten() throws Exception {
		// The name climbs out of the system's folder into a sibling folder, which the centre still
		// serves.
		write(centre, "../test.helper.escape/x.properties", "d=4");
		assertEquals("d=4", text(ConfigureCentreHelper.downloadConfig(SYSTEM, "../test.helper.escape/x.properties")));
		// The bytes are returned, but no copy lands outside the disk folder.
		assertFalse(new File(disk, "../test.helper.escape/x.properties").exists());
	}

	@Test
	public void pushedUpdateReplacesTheCopiesAndNotifiesTheListener() throws Exception {
		write(centre, "push.properties", "e=5");
		// The centre pushes only files that this connection has fetched, so the file is loaded
		// before it changes.
		ConfigureCentreHelper.downloadConfig(SYSTEM, "push.properties");
		LinkedBlockingQueue<String> updates = new LinkedBlockingQueue<String>();
		ConfigureCentreHelper.addListener(SYSTEM, "push.properties", new ConfigureCentreNotify() {
			@Override
			public void notifyUpdate(String systemName, String fileName) {
				updates.add(systemName + "|" + fileName);
			}
		});

		write(centre, "push.properties", "e=6");
		// The centre looks for changes about once a second; poll gives null after ten seconds,
		// which fails the check.
		assertEquals(SYSTEM + "|push.properties", updates.poll(10, TimeUnit.SECONDS));
		assertEquals("e=6", text(ConfigureCentreHelper.downloadConfig(SYSTEM, "push.properties")));
		assertEquals("e=6", text(Files.readAllBytes(new File(disk, "push.properties").toPath())));
	}

	@Test
	public void pushIsIgnoredOnlyForTheSameVersionAndASecondListenerThrows() throws Exception {
		write(centre, "same.properties", "f=7");
		ConfigureCentreHelper.downloadConfig(SYSTEM, "same.properties");
		ConfigFileObj same = new ConfigFileObj();
		same.setProjectName(SYSTEM);
		same.setFileName("same.properties");
		// Taking the version the helper holds under "system|file" makes this push look like the
		// copy already loaded.
		same.setFileVer(ServerInvokerHelper.getConfigFileVersionMap().get(SYSTEM + "|same.properties"));
		same.setConfigFileData("f=8".getBytes(StandardCharsets.UTF_8));
		// With the same version the push is refused, and the cached content stays.
		assertFalse(ServerInvokerHelper.receiveServerPushData(same));
		assertEquals("f=7", text(ConfigureCentreHelper.downloadConfig(SYSTEM, "same.properties")));
		// a push of a file not loaded yet is taken
		same.setFileName("unloaded.properties");
		assertTrue(ServerInvokerHelper.receiveServerPushData(same));
		// The pushed bytes are served even though the centre never held this file.
		assertEquals("f=8", text(ConfigureCentreHelper.downloadConfig(SYSTEM, "unloaded.properties")));

		ConfigureCentreNotify listener = new ConfigureCentreNotify() {
			@Override
			public void notifyUpdate(String systemName, String fileName) {
			}
		};
		ConfigureCentreHelper.addListener(SYSTEM, "same.properties", listener);
		// Adding a listener a second time for the same system and file is expected to throw, even
		// when it is the same listener.
		assertThrows(RuntimeException.class, () -> ConfigureCentreHelper.addListener(SYSTEM, "same.properties", listener));
	}
}
