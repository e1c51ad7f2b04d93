/*
 * Tests SecretKeyWorker's key set and public key lookups, through SecretKeyHelper and directly,
 * against secretkey.properties in the centre's data folder. Setup writes entries for every system
 * used here. The tests then read them, change entries with setKeys while the centre runs, or feed
 * CallBack_SecretKeyChange by hand. The cached key set of the current system lives in static
 * fields, which @Before clears. The public key cache is never cleared, so each test looks up
 * systems of its own.
 */
package com.hc360.config.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hc360.config.SecretKeyHelper;
import com.hc360.config.TestCentre;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SecretKeyWorkerTest {

	private static File keyFile;

	@BeforeClass
	public static void startCentre() throws Exception {
		keyFile = new File(TestCentre.start(), "secretkey.properties");
		// test.peer and test.refresh get only a public key. test.secret, test.rotate and
		// test.second get full sets with versions 1, 1 and 5.
		setKeys("test.secret.password", "pw", "test.secret.publicKey", "pub-1", "test.secret.privateKey", "pri-1",
				"test.secret.version", "1", "test.rotate.password", "pw", "test.rotate.publicKey", "pub-1",
				"test.rotate.privateKey", "pri-1", "test.rotate.version", "1", "test.peer.publicKey", "peer-1",
				"test.refresh.publicKey", "refresh-1", "test.second.password", "pw2", "test.second.publicKey", "pub-b",
				"test.second.privateKey", "pri-b", "test.second.version", "5");
	}

	@Before
	public void clearCachedKeySet() {
		// The test sits in SecretKeyWorker's package so that it can reset this field, keeping a
		// set cached by one test out of the next.
		SecretKeyWorker.currentSystemSecretKey = null;
	}

	/** Sets key entries of the centre stand-in's key file, keeping the others. */
	private static synchronized void setKeys(String... pairs) throws Exception {
		// Loading the file first keeps entries that this call does not name, so each call changes
		// only its own pairs.
		Properties keys = new Properties();
		if (keyFile.exists()) {
			try (InputStream in = new FileInputStream(keyFile)) {
				keys.load(in);
			}
		}
		// Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException
		// at the last name.
		for (int i = 0; i < pairs.length; i += 2) {
			keys.setProperty(pairs[i], pairs[i + 1]);
		}
		try (OutputStream out = new FileOutputStream(keyFile)) {
			keys.store(out, null);
		}
	}

	@Test
	public void keySetComesFromTheCentreForTheRightPassword() {
		assertNull(SecretKeyHelper.getSecretKey(null, "pw", null));
		assertNull(SecretKeyHelper.getSecretKey("test.secret", null, null));
		// The centre answers null to a wrong password, or to a version that differs from the
		// stored one (0 against 1).
		assertNull(SecretKeyWorker.getSecretKey("test.secret", "wrong", null, false));
		assertNull(SecretKeyWorker.getSecretKey("test.secret", "pw", "0", false));

		String[] keySet = SecretKeyHelper.getSecretKey("test.secret", "pw", "1");
		// Only the first three items are compared: public key, private key and version.
		assertArrayEquals(new String[] {"pub-1", "pri-1", "1"}, new String[] {keySet[0], keySet[1], keySet[2]});
		// the cached set is not given for another system, password or version
		assertNull(SecretKeyHelper.getSecretKey("test.secret", "wrong", null));
		assertNull(SecretKeyHelper.getSecretKey("test.secret", "pw", "0"));
		// Another system with its own password gets its own private key, not the cached set of
		// test.secret.
		assertEquals("pri-b", SecretKeyHelper.getSecretKey("test.second", "pw2", null)[1]);
	}

	@Test
	public void publicKeyIsCachedPerSystem() throws Exception {
		assertEquals("peer-1", SecretKeyHelper.getPublicKey("test.peer"));
		setKeys("test.peer.publicKey", "peer-2");
		// The file now says peer-2, yet the cached peer-1 is still given.
		assertEquals("peer-1", SecretKeyHelper.getPublicKey("test.peer"));
		assertNull(SecretKeyHelper.getPublicKey("test.nobody"));
	}

	@Test
	public void timedRefreshFetchesTheKeysAgain() throws Exception {
		SecretKeyHelper.getSecretKey("test.rotate", "pw", null);
		SecretKeyHelper.getPublicKey("test.refresh");
		setKeys("test.rotate.privateKey", "pri-2", "test.rotate.version", "2", "test.refresh.publicKey", "refresh-2");

		// what TimedTask_SecretKey does every two minutes
		SecretKeyWorker.getSecretKey(SecretKeyWorker.currentSystemName, SecretKeyWorker.currentSystemPassword, null, false);
		// publicKeyMap holds every system whose public key was fetched, including ones from other
		// tests, and each is fetched again.
		for (String system : SecretKeyWorker.publicKeyMap.keySet()) {
			SecretKeyWorker.getPublicKey(system, false);
		}

		// Version 2 shows that the cached set was replaced by the refetch.
		assertEquals("2", SecretKeyHelper.getSecretKey("test.rotate", "pw", null)[2]);
		assertEquals("refresh-2", SecretKeyHelper.getPublicKey("test.refresh"));
	}

	@Test
	public void keyPushOtherThanFourItemsIsLogged() {
		List<String> errors = new ArrayList<String>();
		// Collects the rendered text of ERROR events only.
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				if (event.getLevel() == Level.ERROR) {
					errors.add(event.getRenderedMessage());
				}
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		// Attached just to the callback's logger, and removed in finally so it does not stay on
		// that shared logger.
		Logger.getLogger(CallBack_SecretKeyChange.class).addAppender(appender);
		try {
			CallBack_SecretKeyChange callBack = new CallBack_SecretKeyChange();
			// Four items, as the centre pushes them: public key, private key, version, system.
			callBack.call(new String[] {"pub", "pri", "1", "test.secret"});
			assertEquals(0, errors.size());
			callBack.call(new String[] {"pub", "pri", "1"});
			callBack.call(null);
			// A three-item array and null each log one error instead of throwing.
			assertEquals(2, errors.size());
		} finally {
			Logger.getLogger(CallBack_SecretKeyChange.class).removeAppender(appender);
		}
	}
}
