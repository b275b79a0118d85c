/*
 * Wraps DeviceUtil.blur in an AsyncTask: the blur runs on a background thread and the listener is
 * called on the main thread. The position, URL and key given to the constructor are only passed
 * through to the listener unchanged.
 */
package com.bravano.vvportal.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bravano.vvportal.imagecache.DeviceUtil;

/**
 * Blurs a bitmap off the UI thread. It is executed with (Integer radius, Integer downscale,
 * Bitmap source) and hands the result (null when the blur failed) back with the position, URL and
 * cache key it was made for.
 */
public class BlurTask extends AsyncTask<Object, Void, Bitmap> {

    public interface BlurListener {
        void onBlurLoaded(int position, String url, String key, Bitmap blurred);
    }

    private final int position;
    private final String url;
    private final String key;
    private final BlurListener listener;

    public BlurTask(int position, String url, String key, BlurListener listener) {
        this.position = position;
        this.url = url;
        this.key = key;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        // The parameter order matters: index 0 is the radius, 1 the downscale and 2 the source.
        // Any other order or type fails with ClassCastException.
        return DeviceUtil.blur((Bitmap) params[2], (Integer) params[0], (Integer) params[1]);
    }

    @Override
    protected void onPostExecute(Bitmap blurred) {
        if (listener != null) listener.onBlurLoaded(position, url, key, blurred);
    }
}
