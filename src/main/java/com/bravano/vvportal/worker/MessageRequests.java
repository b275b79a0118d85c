/*
 * Splits each feature into two methods. The request method calls ServerApi and turns a thrown
 * exception into cb.onFail. The parse method is run by the caller with the reply body. The parse
 * methods work on the shared executor: they open the database session, write the reply's rows,
 * broadcast success or failure through LocalBroadcastManager, and close the session in finally on
 * every path. The two code methods share sendCode and statusOf, so an unreadable reply counts as
 * status 0.
 */
package com.bravano.vvportal.worker;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.JsonResponseParser;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.entity.BuyParam;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.entity.ListItem;
import com.bravano.vvportal.filecache.QrCodeHelper;
import com.bravano.vvportal.logs.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The personal pages' server calls (messages, user info, services, activation codes) and the
 * parsing of their replies: each reply is stored in bookshelf.db on the executor and its outcome
 * broadcast (personal_message_message_*, personal_user_info_*, personal_buy_list_*,
 * get_service_*, activate_*).
 */
public final class MessageRequests {

    /**
     * Holds only static members and is never instantiated.
     */
    private MessageRequests() {
    }

    /** Sends an activation code; the answer is broadcast as activate_success or activate_fail (bundle_key_api_result). */
    public static void activate(String code, int memberId, int itemId, int itemType, int companyId,
                                String companyIdentifier, String itemIdentifier, BuyParam entity) {
        sendCode(code, new ApiCallback() {
            @Override
            public void onSuccess(String body) {
                // Status 1 is the only success. For example, status 3 goes out as activate_fail
                // with 3 in the extra, and an unreadable body as activate_fail with 0.
                int status = statusOf(body);
                Intent intent = new Intent(status == 1 ? "activate_success" : "activate_fail");
                intent.putExtra("bundle_key_api_result", status);
                send(intent);
            }

            @Override
            public void onFail() {
                // A transport failure sends activate_fail with no status extra, so receivers must
                // allow that extra to be absent.
                send(new Intent("activate_fail"));
            }
        });
    }

    /** Sends a scanned code; an accepted code (status 1) loads the item it names, anything else reports the failure. */
    public static void verifyQrCode(String code, int memberId, int itemId, int itemType, int companyId,
                                    String companyIdentifier, String itemIdentifier, final BuyParam entity) {
        sendCode(code, new ApiCallback() {
            @Override
            public void onSuccess(String body) {
                int status = statusOf(body);
                // The entity names the item to load. Any status other than 1 is passed to
                // sendQrFailure unchanged.
                if (status == 1) QrCodeHelper.loadQrData(entity, true);
                else QrCodeHelper.sendQrFailure(entity, status);
            }

            @Override
            public void onFail() {
                // A transport failure uses status 0, the same as an unreadable body.
                QrCodeHelper.sendQrFailure(entity, 0);
            }
        });
    }

    /** Asks for the messages after the last one stored (all of them when checkCache is false). */
    public static void getMessages(boolean checkCache, int userId, String tag, ApiCallback cb) {
        // 0 asks for every message, so with checkCache off the full list is fetched.
        int lastId = 0;
        if (checkCache) {
            DbConnection conn = DbSessionManager.getInstance().openDatabase();
            try {
                // MAX over this member's stored rows gives the newest stored id, and the server is
                // asked only for messages after it.
                Cursor c = conn.rawQuery("SELECT MAX(message_id) FROM message WHERE member_id =?", new String[]{String.valueOf(userId)});
                if (c.moveToFirst()) lastId = c.getInt(0);
                conn.closeCursor(c);
            } finally {
                DbSessionManager.getInstance().closeDatabase();
            }
        }
        try {
            // A call that throws is turned into cb.onFail, so the caller learns of failures only
            // through the callback.
            ServerApi.getMessages(tag, lastId, cb);
        } catch (Exception e) {
            ErrorLogger.log(e);
            cb.onFail();
        }
    }

    /** Stores the messages and broadcasts them as personal_message_message_success (key_worker_data). */
    public static void parseMessages(final String body, final int flag, final boolean embed, final int userId, final int orgId) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection conn = DbSessionManager.getInstance().openDatabase();
                try {
                    JSONObject reply = new JSONObject(body);
                    // Any status other than 1 goes to the catch and becomes
                    // personal_message_message_fail. A missing message array is not an error; it
                    // yields an empty list.
                    if (reply.optInt("status") != 1) throw new IllegalStateException("status " + reply.optInt("status"));
                    JSONArray rows = reply.optJSONArray("message");
                    ArrayList<ListItem> items = new ArrayList<>();
                    for (int i = 0; rows != null && i < rows.length(); i++) {
                        JSONObject m = rows.getJSONObject(i);
                        // Deleting by message id and member before inserting makes a repeated
                        // message replace its stored copy. For example, message 7 fetched twice
                        // ends up as one row, not two.
                        conn.delete("message", "message_id =? AND member_id =?",
                                new String[]{String.valueOf(m.optInt("message_id")), String.valueOf(userId)});
                        ContentValues v = JsonResponseParser.row(conn, "message", m);
                        // Set after the row is built, so it overrides any member_id the JSON
                        // carried and ties the row to this member.
                        v.put("member_id", userId);
                        conn.insert("message", null, v);
                        // The list item takes its fields straight from the JSON; optInt, optString
                        // and optLong give 0 or an empty value for absent keys.
                        ListItem item = new ListItem();
                        item.id = m.optInt("message_id");
                        item.status = m.optInt("message_read_status");
                        item.type = m.optInt("accessory_type");
                        item.title = m.optString("message_title");
                        item.content = m.optString("message_content");
                        item.time = m.optLong("message_time");
                        items.add(item);
                    }
                    Intent intent = new Intent("personal_message_message_success");
                    intent.putExtra("key_worker_flag", flag);
                    intent.putExtra("key_worker_data", items);
                    send(intent);
                    // On every success a second broadcast, without data, follows the message
                    // result.
                    send(new Intent("personal_message_personal_success"));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // The fail broadcast carries no flag, unlike the success one.
                    send(new Intent("personal_message_message_fail"));
                } finally {
                    // Runs on every path and pairs with the openDatabase above.
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    public static void requestUserInfo(boolean showDownPage, int userId, String tag, ApiCallback cb) {
        try {
            // A throw from the call becomes cb.onFail, as in the other request methods.
            ServerApi.getUserInfo(tag, cb);
        } catch (Exception e) {
            ErrorLogger.log(e);
            cb.onFail();
        }
    }

    /** The user info of the signed-in member (ServerApi.getUserInfo). */
    public static void parseResponse(int flag, String body) {
        KickMemberData user = VVPApplication.instance.user;
        // With nobody signed in both ids are 0, so the member check in parseUserInfo fails unless
        // the reply's member id is also 0.
        parseUserInfo(body, flag, false, user == null ? 0 : user.id, user == null ? 0 : user.type);
    }

    /** Stores the member's profile and updates the app's user; personal_user_info_success or _fail. */
    public static void parseUserInfo(final String body, final int flag, boolean analytics, final int userId, int userType) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection conn = DbSessionManager.getInstance().openDatabase();
                try {
                    JSONObject reply = new JSONObject(body);
                    // getJSONObject throws when member is missing, which also ends in the fail
                    // broadcast.
                    JSONObject member = reply.getJSONObject("member");
                    // The reply must be accepted and must be about the expected member; otherwise
                    // nothing is stored.
                    if (reply.optInt("status") != 1 || member.optInt("member_id") != userId) {
                        throw new IllegalStateException("no info for member " + userId);
                    }
                    conn.update("member", JsonResponseParser.row(conn, "member", member), "member_id =?",
                            new String[]{String.valueOf(userId)});
                    KickMemberData user = VVPApplication.instance.user;
                    // The in-memory user is updated only if it is still the same member, so a
                    // reply for one member never overwrites a different signed-in user.
                    if (user != null && user.id == userId) {
                        // Each opt call falls back to the current value, so a key missing from the
                        // reply leaves that field as it was.
                        user.nickName = member.optString("member_nickname", user.nickName);
                        user.accountName = member.optString("member_account", user.accountName);
                        user.gender = member.optInt("member_gender", user.gender);
                        user.provinceId = member.optInt("member_province", user.provinceId);
                    }
                    // ServerApi.markFetched is reached only after the row update above has
                    // succeeded.
                    ServerApi.markFetched(conn, 3);
                    Intent intent = new Intent("personal_user_info_success");
                    intent.putExtra("key_worker_flag", flag);
                    send(intent);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    send(new Intent("personal_user_info_fail"));
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /** Stores the member's purchase records; personal_buy_list_success or _fail. */
    public static void sendMessageRequest(final int flag, final int userId, final String body) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection conn = DbSessionManager.getInstance().openDatabase();
                try {
                    // Only a return of 1 counts as success. Other return values send the fail
                    // action with the flag, while an exception sends it without one.
                    boolean ok = JsonResponseParser.applyRecordList(conn, body, userId) == 1;
                    Intent intent = new Intent(ok ? "personal_buy_list_success" : "personal_buy_list_fail");
                    intent.putExtra("key_worker_flag", flag);
                    send(intent);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    send(new Intent("personal_buy_list_fail"));
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    public static void getServiceData(boolean showDialog, int userId, String tag, ApiCallback cb) {
        try {
            ServerApi.getServiceData(tag, userId, cb);
        } catch (Exception e) {
            ErrorLogger.log(e);
            cb.onFail();
        }
    }

    /** Replaces the member's services; get_service_success or get_service_fail. */
    public static void parseServiceData(final String body, final int userId) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection conn = DbSessionManager.getInstance().openDatabase();
                try {
                    JSONObject reply = new JSONObject(body);
                    // The status is checked before the delete, so a rejected reply leaves the
                    // stored services as they were.
                    if (reply.optInt("status") != 1) throw new IllegalStateException("status " + reply.optInt("status"));
                    // The member's rows are replaced wholesale, so an accepted reply with no
                    // service array leaves none stored.
                    conn.delete("service", "service_member_id =?", new String[]{String.valueOf(userId)});
                    JSONArray rows = reply.optJSONArray("service");
                    for (int i = 0; rows != null && i < rows.length(); i++) {
                        ContentValues v = JsonResponseParser.row(conn, "service", rows.getJSONObject(i));
                        // Overrides any member id from the JSON so the rows belong to this member.
                        v.put("service_member_id", userId);
                        conn.insert("service", null, v);
                    }
                    send(new Intent("get_service_success"));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    send(new Intent("get_service_fail"));
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Both code methods come through here: the code is sent with ServerApi.activate, and a throw
     * is turned into cb.onFail.
     */
    private static void sendCode(String code, ApiCallback cb) {
        try {
            ServerApi.activate(code, cb);
        } catch (Exception e) {
            ErrorLogger.log(e);
            cb.onFail();
        }
    }

    /** The status of a reply; 0 when it cannot be read. */
    private static int statusOf(String body) {
        try {
            // optInt gives 0 when status is absent, and a body that is not JSON also gives 0, so 0
            // covers every unreadable reply.
            return new JSONObject(body).optInt("status");
        } catch (JSONException e) {
            return 0;
        }
    }

    private static void send(Intent intent) {
        // Local broadcasts stay inside this process and reach only receivers registered with the
        // same LocalBroadcastManager.
        LocalBroadcastManager.getInstance(VVPApplication.instance).sendBroadcast(intent);
    }
}
