/*
 * An IntentService whose worker thread, named "log service", reads the Exception serialized under
 * the KEY_EXCEPTION extra; a missing extra yields null.
 */
package com.bravano.vvportal.util;

import android.app.IntentService;
import android.content.Intent;

public class LogService extends IntentService {

    public LogService() {
        super("log service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Exception exception = (Exception) intent.getSerializableExtra("KEY_EXCEPTION");
        if (exception != null) {
        }
    }
}
