/*
 * Runs one disk-cache lookup on the AsyncTask background thread and delivers the result on the
 * main thread through Callback. The URL and key do no work in the task; they are carried unchanged
 * to the callback so the receiver can match the result to its request.
 */
package com.bravano.vvportal.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bravano.vvportal.VVPApplication;

/**
 * Reads an already blurred cover from the disk cache off the UI thread and hands it back, or null
 * on a miss, with the URL and key it was asked for.
 */
public class BlurBitmapDecodeTask extends AsyncTask<Void, Void, Bitmap> {

    /** Hears the decoded bitmap, null when the disk cache has none under the key. */
    public interface Callback {
        void onDecoded(Bitmap bmp, String imageUrl, String actualKey);
    }

    private final String imageUrl;
    private final String cacheKey;
    private final Callback callback;

    public BlurBitmapDecodeTask(String imageUrl, String cacheKey, Callback callback) {
        this.imageUrl = imageUrl;
        this.cacheKey = cacheKey;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // fileCache.getBitmap does the whole read; its result, including null on a miss, is passed
        // on as is.
        return VVPApplication.instance.fileCache.getBitmap(cacheKey);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // With a null callback the task is a cache read whose result is dropped.
        if (callback != null) callback.onDecoded(bitmap, imageUrl, cacheKey);
    }
}
