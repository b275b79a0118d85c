/*
 * Runs a profile edit in two stages. submit posts the change, and when a reply comes it moves to
 * the shared executor. There applyReply reads the status, updates the in-memory member and the
 * member row, then broadcasts. Every path ends in a sendResult, including a request that throws
 * and a reply that cannot be parsed, so a waiting screen hears back.
 */
package com.bravano.vvportal.worker;

import android.content.ContentValues;
import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Sends one change of the signed-in member's profile to the server. Fields: 0 birthday
 * ("yyyy-MM-dd"), 1 province (1-based index), 2 gender (1 male, 2 female), 3 nickname, 4 the head
 * image saved just before. When the server accepts it, the member (VVPApplication.user and its
 * stored row) takes the new value. The outcome goes out as "edit_info_success" (key_worker_data =
 * the server's status, 1 = ok) or "edit_info_fail" (no answer), with key_worker_flag = 50 and the
 * field in key_worker_data_2.
 */
public class EditInfoDispatcher {
    /**
     * Tells these broadcasts apart from other worker results that use the same key_worker_flag
     * extra.
     */
    public static final int FLAG = 50;

    /** Call on the main thread (the upload's answer comes back there); the reply is applied off it. */
    public static void submit(final int field, final Object value) {
        try {
            ServerApi.updateProfile(field, value, new ApiCallback() {
                @Override
                public void onSuccess(final String response) {
                    // The reply is moved to the executor so that the database write in applyReply
                    // runs off the thread the callback arrived on.
                    VVPApplication.instance.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            applyReply(field, value, response);
                        }
                    });
                }

                @Override
                public void onFail() {
                    sendResult("edit_info_fail", -1, field);
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
            sendResult("edit_info_fail", -1, field);
        }
    }

    static void applyReply(int field, Object value, String response) {
        int status;
        try {
            // A body that is not JSON, or that lacks an integer status, ends here as a fail before
            // the user is touched.
            status = new JSONObject(response).getInt("status");
        } catch (Exception e) {
            ErrorLogger.log(e);
            sendResult("edit_info_fail", -1, field);
            return;
        }
        KickMemberData user = VVPApplication.instance.user;
        // The user and the row change only when the server accepted the edit (status 1) and
        // someone is signed in. Any other status still goes out as edit_info_success carrying that
        // status, for example 0, for the screen to judge.
        if (status == 1 && user != null) {
            ContentValues row = new ContentValues();
            try {
                // value must be a String for fields 0 and 3 and an Integer for fields 1 and 2; any
                // other type throws ClassCastException into the catch below.
                switch (field) {
                    case 0:
                        // The date is parsed to milliseconds in the device's default time zone,
                        // while the row keeps seconds. For example, a parsed 86,400,000 ms is
                        // stored as 86400.
                        user.birthday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse((String) value).getTime();
                        row.put("member_birthday", user.birthday / 1000);
                        break;
                    case 1:
                        user.provinceId = (Integer) value;
                        row.put("member_province", user.provinceId);
                        break;
                    case 2:
                        user.gender = (Integer) value;
                        row.put("member_gender", user.gender);
                        break;
                    case 3:
                        user.nickName = (String) value;
                        row.put("member_nickname", user.nickName);
                        break;
                    // Field 4 (the head image) and unknown fields leave the row empty, so nothing
                    // is written to the database here.
                    default:
                        break;
                }
                if (row.size() > 0) {
                    DbConnection conn = DbSessionManager.getInstance().openDatabase();
                    try {
                        // The row is matched by the member's id, so only the signed-in member's
                        // stored row changes.
                        conn.update("member", row, "member_id =?", new String[]{String.valueOf(user.id)});
                    } finally {
                        DbSessionManager.getInstance().closeDatabase();
                    }
                }
            } catch (Exception e) {
                // A bad value or a failed write is only logged; the broadcast below still goes out
                // with the server's status.
                ErrorLogger.log(e);
            }
        }
        sendResult("edit_info_success", status, field);
    }

    /**
     * status is -1 on the fail paths, where there is no usable answer from the server.
     */
    private static void sendResult(String action, int status, int field) {
        Intent intent = new Intent(action);
        intent.putExtra("key_worker_flag", FLAG);
        intent.putExtra("key_worker_data", status);
        intent.putExtra("key_worker_data_2", field);
        BroadcastHelper.sendBroadcast(intent);
    }
}
