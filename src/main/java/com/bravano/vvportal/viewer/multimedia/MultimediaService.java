package com.bravano.vvportal.viewer.multimedia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the multimedia reader (book type 4) keeps running while it plays; ViewerManager
 * stops it when the reader closes. Nothing binds to it, and it is not restarted once killed.
 */
public class MultimediaService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
