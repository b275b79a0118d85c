/*
 * Runs one background request whose parsed result goes back as a broadcast named after the
 * caller's action. fetchMoreData opens both database sessions, lets JsonResponseParser build a
 * model from data, and sends "more_success" or "more_fail" with the action appended. Both sessions
 * are closed in finally, in the reverse of the order they were opened.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.api.JsonResponseParser;

import java.io.Serializable;

public class MoreWorker {
    public static void fetchMoreData(final String action, final String data) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();
                DatabaseHelper dbHelper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    Object model = JsonResponseParser.parseServiceSigned(dbConnection, dbHelper, data);
                    // Called inside try, so a model that is not Serializable fails the cast in
                    // broadcastMoreSuccess, is logged, and becomes the fail broadcast.
                    broadcastMoreSuccess(model, action);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastMoreFail(0, action);
                } finally {
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    private static void broadcastMoreSuccess(Object model, String action) {
        // The action is appended to the base name, e.g. action "List" gives "more_successList", so
        // each caller listens for its own action.
        Intent intent = new Intent("more_success" + action);
        intent.putExtra("key_worker_data", (Serializable) model);
        BroadcastHelper.sendBroadcast(intent);
    }

    private static void broadcastMoreFail(int status, String action) {
        Intent intent = new Intent("more_fail" + action);
        intent.putExtra("key_worker_error_code", status);
        BroadcastHelper.sendBroadcast(intent);
    }
}
