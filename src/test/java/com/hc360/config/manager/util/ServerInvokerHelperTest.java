/*
 * Tests ServerInvokerHelper against the centre that TestCentre starts, for the system
 * test.invoker. It covers parsing a config file by its extension, and the timed version check that
 * names changed files to fetch again. Setup empties this system's disk folder so only files
 * written here are found there.
 */
package com.hc360.config.manager.util;

import static com.hc360.config.TestCentre.text;
import static com.hc360.config.TestCentre.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hc360.config.ConfigureCentreHelper;
import com.hc360.config.ConfigureCentreNotify;
import com.hc360.config.TestCentre;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.configuration.Configuration;
import org.dom4j.Document;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerInvokerHelperTest {

	private static final String SYSTEM = "test.invoker";
	private static File centre;
	private static File disk;

	@BeforeClass
	public static void startCentre() throws Exception {
		centre = new File(TestCentre.start(), SYSTEM);
		disk = TestCentre.clearDisk(SYSTEM);
	}

	@Test
	public void configIsParsedByItsFileType() throws Exception {
		// The DTD it names exists nowhere, so the parse is expected to succeed without it.
		write(centre, "c.xml", "<!DOCTYPE app SYSTEM \"app.dtd\"><app><name>x</name></app>");
		write(centre, "c.properties", "name=y");
		write(centre, "c.json", "{\"hosts\":[\"a\",\"b\"],\"n\":1}");
		write(centre, "wrapped.json", "[{\"n\":2}]");
		write(centre, "c.txt", "z");

		Document xml = (Document) ServerInvokerHelper.getSysConfigFile(SYSTEM, "c.xml");
		assertEquals("x", xml.getRootElement().elementText("name"));
		Configuration properties = (Configuration) ServerInvokerHelper.getSysConfigFile(SYSTEM, "c.properties");
		assertEquals("y", properties.getString("name"));
		JSONObject json = (JSONObject) ServerInvokerHelper.getSysConfigFile(SYSTEM, "c.json");
		assertEquals(2, json.getJSONArray("hosts").size());
		assertEquals(1, json.getInt("n"));
		// A one-element JSON array is expected to come back as the object inside it.
		assertEquals(2, ((JSONObject) ServerInvokerHelper.getSysConfigFile(SYSTEM, "wrapped.json")).getInt("n"));
		// An extension with no parser gives null.
		assertNull(ServerInvokerHelper.getSysConfigFile(SYSTEM, "c.txt"));
	}

	@Test
	public void versionCheckNamesAChangedFileWhichIsFetchedAgain() throws Exception {
		String key = SYSTEM + "|timed.properties";
		write(disk, "timed.properties", "v=disk");
		// The centre lacks the file at this point, so it records no version for it and never
		// pushes it; only the timed check below can find the change.
		assertEquals("v=disk", text(ConfigureCentreHelper.downloadConfig(SYSTEM, "timed.properties")));
		write(centre, "timed.properties", "v=centre");
		List<String> notified = new ArrayList<String>();
		ConfigureCentreHelper.addListener(SYSTEM, "timed.properties", new ConfigureCentreNotify() {
			@Override
			public void notifyUpdate(String systemName, String fileName) {
				notified.add(systemName + "|" + fileName);
			}
		});

		// what TimedTask_ConfigFile does once a minute
		String[] downList = ServerInvokerHelper.configFileVersionCompare(ServerInvokerHelper.getConfigFileVersionMap());
		// The centre's MD5 of "v=centre" differs from the version held for the disk copy, so the
		// key is listed.
		assertTrue(Arrays.asList(downList).contains(key));
		// The order matters: drop the cached entry, fetch again, then notify, so that a listener
		// reading the file gets the new content.
		ServerInvokerHelper.removeMapElement(key);
		ServerInvokerHelper.getSysConfigFileByte(SYSTEM, "timed.properties");
		ServerNotifyService.notifyClient("timed.properties", SYSTEM);

		assertEquals("v=centre", text(ConfigureCentreHelper.downloadConfig(SYSTEM, "timed.properties")));
		// Exactly one notification is expected, for the changed file.
		assertEquals("[" + key + "]", notified.toString());
	}
}
