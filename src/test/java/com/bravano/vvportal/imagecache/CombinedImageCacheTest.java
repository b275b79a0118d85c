/*
 * Checks CombinedImageCache against fresh memory and file caches placed on the application
 * singleton. A put must land in both caches under CacheUtil's key for the URL. A read that misses
 * memory but hits disk must copy the bitmap into memory. A miss in both gives null. setUp runs
 * before every test, mounting external storage and swapping in an executor that runs each task on
 * the calling thread, so disk writes have finished when the assertions read them.
 */
package com.bravano.vvportal.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.CacheUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The image loader's cache: memory first, then the JPEG files on disk. */
@RunWith(RobolectricTestRunner.class)
public class CombinedImageCacheTest {
    private static final String URL = "http://127.0.0.1/files/c1/pdf/b9/cover.jpg";
    private VVPApplication app;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = VVPApplication.instance;
        // Disk writes run at once, so the test can read them back.
        app.executor = Runnable::run;
        // New empty caches for each test, so no entry left by an earlier test can turn a miss into
        // a hit.
        app.memoryCache = new MemoryImageCache();
        app.fileCache = new FileImageCache();
    }

    /**
     * A small solid bitmap, so the test has real pixel data to write to disk and read back.
     */
    private static Bitmap redBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void putStoresInMemoryAndOnDiskUnderTheUrlKey() {
        CombinedImageCache cache = new CombinedImageCache();
        Bitmap bitmap = redBitmap();
        cache.putBitmap(URL, bitmap);
        String key = CacheUtil.toCacheKey(URL);
        assertEquals(bitmap, app.memoryCache.get(key));
        assertNotNull(app.fileCache.getBitmap(key));
    }

    @Test
    public void diskHitIsCopiedIntoMemory() {
        String key = CacheUtil.toCacheKey(URL);
        app.fileCache.putBitmap(key, redBitmap());
        // Precondition: the entry exists only on disk, so the non-null result below can only come
        // from the file cache.
        assertNull(app.memoryCache.get(key));

        // Volley's cache key carries a size prefix before the URL; it maps to the same entry.
        Bitmap found = new CombinedImageCache().getBitmap("#W0#H0#S7" + URL);
        assertNotNull(found);
        // The disk hit was copied into memory under the plain URL key, even though it was looked
        // up with the prefixed key.
        assertEquals(found, app.memoryCache.get(key));
    }

    @Test
    public void missEverywhereGivesNull() {
        assertNull(new CombinedImageCache().getBitmap(URL + "?missing"));
    }
}
