/*
 * Tests two helpers in pure JVM code under Robolectric: ClickUtil.isFastClick, with time moved by
 * ShadowSystemClock, and CacheUtil.toCacheKey, checked against fixed digests. The click test
 * depends on the order of its calls, since each accepted click sets the time the next ones are
 * measured from.
 */
package com.bravano.vvportal.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The double-click guard and the cache keys that the caches, file names and passwords rest on. */
@RunWith(RobolectricTestRunner.class)
public class ClickAndCacheKeyTest {

    @Test
    public void secondClickWithinTheIntervalIsDropped() {
        // Well past any click that an earlier test in this sandbox let through.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        // false means the click is let through, and that click starts the interval.
        assertFalse(ClickUtil.isFastClick());
        // A second call at the same instant counts as fast and is dropped.
        assertTrue(ClickUtil.isFastClick());
        // A dropped click does not restart the interval.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ClickUtil.MIN_CLICK_INTERVAL - 100));
        // At MIN_CLICK_INTERVAL − 100 ms after the accepted click, the call is still within the
        // interval.
        assertTrue(ClickUtil.isFastClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        // At exactly MIN_CLICK_INTERVAL after the accepted click, the call is let through again,
        // so the interval's end counts as outside it.
        assertFalse(ClickUtil.isFastClick());
    }

    @Test
    public void cacheKeyIsTheLowerCaseMd5Hex() {
        // Fixed inputs map to fixed 32-character lower-case hex strings, as the test name says of
        // MD5.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CacheUtil.toCacheKey("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CacheUtil.toCacheKey(""));
        String url = "http://127.0.0.1/files/c1/pdf/b9/cover.jpg";
        // The same address always gives the same key.
        assertEquals(CacheUtil.toCacheKey(url), CacheUtil.toCacheKey(url));
        // Adding a suffix changes the key, so a variant of a file gets an entry of its own.
        assertNotEquals(CacheUtil.toCacheKey(url), CacheUtil.toCacheKey(url + ".blur"));
    }
}
