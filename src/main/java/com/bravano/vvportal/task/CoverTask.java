package com.bravano.vvportal.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bravano.vvportal.VVPApplication;

/**
 * Reads a cover from the disk cache off the UI thread and hands it back (null when it is not on
 * disk) with the URL and cache key it was asked for.
 */
public class CoverTask extends AsyncTask<Void, Void, Bitmap> {

    public interface CoverListener {
        void onBannerLoaded(Bitmap bitmap, String url, String key);
    }

    private final String url;
    private final String key;
    private final CoverListener listener;

    public CoverTask(String url, String key, CoverListener listener) {
        this.url = url;
        this.key = key;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return VVPApplication.instance.fileCache.getBitmap(key);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (listener != null) listener.onBannerLoaded(bitmap, url, key);
    }
}
