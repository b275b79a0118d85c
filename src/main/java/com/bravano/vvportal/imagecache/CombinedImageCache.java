/*
 * Implements Volley's ImageLoader.ImageCache with two levels. Each URL is normalized and turned
 * into a key with CacheUtil.toCacheKey. Lookups try the shared memory cache first and then the
 * file cache, and a file hit is copied into memory. Writes go to both levels, and any exception is
 * logged rather than thrown.
 */
package com.bravano.vvportal.imagecache;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.helper.CacheUtil;

public class CombinedImageCache implements ImageLoader.ImageCache {

    @Override
    public Bitmap getBitmap(String url) {
        url = normalizeUrl(url);
        String urlKey = CacheUtil.toCacheKey(url);
        Bitmap bitmap = VVPApplication.instance.memoryCache.get(urlKey);

        if (bitmap == null) {
            bitmap = VVPApplication.instance.fileCache.getBitmap(urlKey);
            if (bitmap != null) saveToCaches(bitmap,urlKey);
        }

        return bitmap;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        if (bitmap != null) {
            try {
                url = normalizeUrl(url);
                String urlKey = CacheUtil.toCacheKey(url);
                VVPApplication.instance.memoryCache.put(urlKey, bitmap);
                VVPApplication.instance.fileCache.putBitmap(urlKey, bitmap);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    private String normalizeUrl(String url) {
        if (!url.startsWith("http") && url.contains("http")) {
            url = url.substring(url.indexOf("http"));
        }
        return url;
    }

    private void saveToCaches(Bitmap bitmap, String url) {
        VVPApplication.instance.memoryCache.put(url,bitmap);
    }
}
