/*
 * Checks TrustListHelper.getTrustList against configure/trustlist.xml in the centre's data folder.
 * It expects the trimmed trusts of the trimmed system name, an empty list for an unknown system,
 * and a RuntimeException for a blank name.
 */
package com.hc360.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class TrustListHelperTest {

	@Test
	public void trustListNamesTheTrustsOfTheSystem() throws Exception {
		TestCentre.write(TestCentre.start(), "configure/trustlist.xml", "<trustlist>"
				+ "<system name=\"test.trust\"><trust>test.a</trust><trust> test.b </trust></system>"
				+ "<system name=\"test.other\"><trust>test.c</trust></system></trustlist>");
		assertEquals(Arrays.asList("test.a", "test.b"), TrustListHelper.getTrustList(" test.trust "));
		assertEquals(Collections.emptyList(), TrustListHelper.getTrustList("test.nobody"));
		assertThrows(RuntimeException.class, () -> TrustListHelper.getTrustList(" "));
	}
}
