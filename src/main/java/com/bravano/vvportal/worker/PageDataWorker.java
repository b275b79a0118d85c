package com.bravano.vvportal.worker;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.api.JsonResponseParser;

/**
 * Lazy singleton through a holder class: the instance is created on first getInstance, and class
 * loading makes this thread-safe.
 */
public class PageDataWorker {

    private PageDataWorker() {
    }

    public static PageDataWorker getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final PageDataWorker instance = new PageDataWorker();
    }

    public void fetchPage(final String customUrl, final int lastVersion, final int target, final String funcAction) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();
                DatabaseHelper dbHelper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    // Unlike DataFetchWorker, the version and target come from the caller; target
                    // also picks which page the change notice names.
                    int state = JsonResponseParser.applyPageInfo(dbConnection, dbHelper, customUrl, lastVersion, target);
                    if (state == 1) {
                        broadcastPageSuccess(funcAction);
                        BroadcastHelper.notifyPageChanged(target);
                    } else {
                        broadcastPageFail(0, funcAction);
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    broadcastPageFail(0, funcAction);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * An empty or null funcAction falls back to the bare action, so a caller without its own
     * suffix still gets the shared broadcast.
     */
    private void broadcastPageSuccess(String funcAction) {
        Intent intent;
        if (!TextUtils.isEmpty(funcAction)) {
            intent = new Intent("page_data_success" + funcAction);
        } else {
            intent = new Intent("page_data_success");
        }
        BroadcastHelper.sendBroadcast(intent);
    }

    private void broadcastPageFail(int status, String funcAction) {
        Intent intent;
        if (!TextUtils.isEmpty(funcAction)) {
            intent = new Intent("page_data_fail" + funcAction);
        } else {
            intent = new Intent("page_data_fail");
        }
        // The status is always 0 from both callers, so receivers cannot tell a parse failure from
        // a non-1 state.
        intent.putExtra("key_worker_error_code", status);
        BroadcastHelper.sendBroadcast(intent);
    }
}
