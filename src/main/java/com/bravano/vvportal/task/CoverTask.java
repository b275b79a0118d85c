/*
 * Adapts a CoverListener to BlurBitmapDecodeTask.Callback through a method reference, so the disk
 * read and the main-thread delivery both come from the parent class.
 */
package com.bravano.vvportal.task;

import android.graphics.Bitmap;

/**
 * Reads a cover from the disk cache off the UI thread and hands it back (null when it is not on
 * disk) with the URL and cache key it was asked for: the disk read of BlurBitmapDecodeTask, told
 * to a banner's listener.
 */
public class CoverTask extends BlurBitmapDecodeTask {

    public interface CoverListener {
        void onBannerLoaded(Bitmap bitmap, String url, String key);
    }

    public CoverTask(String url, String key, CoverListener listener) {
        // A null listener becomes a null callback, which the parent skips on delivery.
        super(url, key, listener == null ? null : listener::onBannerLoaded);
    }
}
