package com.bravano.vvportal.viewer.pdf.mediacontroll.controller;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the PDF reader keeps running while a page's media plays; ViewerManager stops it
 * when the reader closes. Nothing binds to it, and it is not restarted once killed.
 */
public class PDFMediaService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
