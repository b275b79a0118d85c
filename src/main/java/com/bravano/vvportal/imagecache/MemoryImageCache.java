/*
 * Wraps an LruCache of bitmaps whose capacity is one eighth of the VM's maximum heap, counted in
 * KiB. For example, a 256 MiB maximum heap gives 32768 KiB. get and put lock on the cache.
 */
package com.bravano.vvportal.imagecache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class MemoryImageCache {
    private final LruCache<String, Bitmap> cache;

    public MemoryImageCache()
    {
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        int cacheSize = maxMemory / 8;

        cache = new LruCache<String, Bitmap>(cacheSize)
        {
            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }

            // Entries are sized in KiB to match the capacity unit, so eviction follows bitmap
            // bytes rather than entry count.
            protected int sizeOf(String key, Bitmap bitmap)
            {
                return sizeOfBitmap(key, bitmap);
            }
        };
    }

    public Bitmap get(String key) {
        synchronized (cache) {
            return cache.get(key);
        }
    }

    public void put(String key, Bitmap bitmap) {
        // The first write wins: put does nothing if the key already holds a bitmap.
        if (get(key) == null) {
            synchronized (cache) {
                cache.put(key, bitmap);
            }
        }
    }
}
