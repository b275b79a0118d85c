/*
 * Runs two background requests through JsonResponseParser on the shared application executor, and
 * reports each outcome as a broadcast with a fixed action. Each task opens its database sessions,
 * lets the parser write into them, and closes them in finally, so they are released on success,
 * failure and exception alike.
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

public class DataFetchWorker {
    public static void fetchPageData(String urlIdentifier) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();
                DatabaseHelper dbHelper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    // Only a result of exactly 1 counts as success; any other value, and any
                    // exception, sends the fail action. The fixed 8 and 5 go into the same parser
                    // call that PageDataWorker.fetchPage makes with values from its caller.
                    if (JsonResponseParser.applyPageInfo(dbConnection, dbHelper, urlIdentifier, 8, 5) == 1) {
                        broadcastSuccess("get_page_data_success");
                        // Issued after the success broadcast, and only on success.
                        BroadcastHelper.notifyItemListUpdated();
                    } else {
                        broadcastFail("get_page_data_fail");
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastFail("get_page_data_fail");
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Both helpers build an Intent whose action is the given string and carry no extras, so
     * receivers tell success from failure only by the action.
     */
    private static void broadcastFail(String action) {
        Intent intent = new Intent(action);
        BroadcastHelper.sendBroadcast(intent);
    }

    public static void fetchBuyList(String url, int filter) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();
                try {
                    // As in fetchPageData, only a result of 1 is success; this path opens only the
                    // main session and sends no list-update notification.
                    if (JsonResponseParser.applyRecordList(dbConnection, url, filter) == 1) {
                        broadcastSuccess("get_buy_list_success");
                    } else {
                        broadcastFail("get_buy_list_fail");
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastFail("get_buy_list_fail");
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    private static void broadcastSuccess(String action) {
        Intent intent = new Intent(action);
        BroadcastHelper.sendBroadcast(intent);
    }
}
