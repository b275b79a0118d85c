/*
 * Sends throwables to the Android error log under one fixed tag.
 */
package com.bravano.vvportal.logs;

import android.util.Log;

/**
 * The app's one error log: every caught exception that the app does not otherwise handle is
 * written here, with its stack trace, to the Android log.
 */
public final class ErrorLogger {
    private static final String TAG = "VVPortal";

    private ErrorLogger() {
    }

    public static void log(Throwable e) {
        // A null throwable is dropped without logging.
        if (e == null) return;
        // String.valueOf writes a null message as "null"; the throwable is passed too, so its
        // stack trace is printed.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
