/*
 * Checks Version.isOlderThan on version names. For example, 2.9.5 is older than 2.17.0 because 9 <
 * 17 as numbers, although "9" sorts after "1" as text.
 */
package com.bravano.vvportal.entity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Version names are compared part by part as numbers, as the upgrade steps need.
 */
public class VersionTest {

    @Test
    public void comparesPartsAsNumbers() {
        assertTrue(new Version("2.9.5").isOlderThan(new Version("2.17.0")));
        assertFalse(new Version("2.17.0").isOlderThan(new Version("2.17.0")));
        assertFalse(new Version("2.22.1").isOlderThan(new Version("2.19.0")));
        // a missing part counts as 0
        assertFalse(new Version("2.17").isOlderThan(new Version("2.17.0")));
        // 2.17 reads as 2.17.0, so it is older than 2.17.1 but not older than 2.17.0.
        assertTrue(new Version("2.17").isOlderThan(new Version("2.17.1")));
    }
}
