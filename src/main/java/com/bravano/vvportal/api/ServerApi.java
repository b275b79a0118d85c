/*
 * Wraps every call to the content server: each public method builds a signed parameter map through
 * ApiRequestBuilder and hands it to post, which wraps it in an ApiRequest for the action's address
 * and adds it to the application's shared request queue. Replies reach the ApiCallback as
 * onSuccess, or as onSuccessWithParams for calls that ask for the posted map, and every error is
 * logged before onFail. updateProfile alone goes through the shared async HTTP client instead of
 * the queue. The class also keeps fetch timestamps in the local api_request and
 * series_channel_api_time tables, so callers can skip a refetch while data is still fresh.
 */
package com.bravano.vvportal.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.helper.HttpClientManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The client side of the app's content server. Each call signs its parameters with
 * ApiRequestBuilder and posts them as an ApiRequest to
 * serverConfig.apiServerUrl + "/index.php/manager/data/" + action; the reply body goes to the
 * callback's onSuccess (or onSuccessWithParams with the posted parameters), and an error reply or
 * an unreachable server to onFail. Volley delivers the callbacks on the main thread.
 */
public final class ServerApi {

    /**
     * Private so the class only serves its static calls.
     */
    private ServerApi() {
    }

    /** The address of one API action on the configured API server. */
    public static String url(String action) {
        // No separator is added, so apiServerUrl must not end in a slash; a base B and the action
        // login give B/index.php/manager/data/login.
        return VVPApplication.instance.serverConfig.apiServerUrl + "/index.php/manager/data/" + action;
    }

    /**
     * True only when the connectivity service exists and its active network reports connected; a
     * missing service or no active network both give false.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) VVPApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A session exists once start-up has set a member and the app token. */
    public static boolean isSessionValid() {
        return VVPApplication.instance.user != null && !TextUtils.isEmpty(VVPApplication.instance.appInfo.token);
    }

    /**
     * A forced call renews the session of a member when it is not valid and returns true, so that
     * the caller drops its current step; otherwise it returns false. It waits for the reply, so it
     * must run off the main thread.
     */
    public static boolean refreshIfNeeded(boolean force) {
        // Three cases return false: the session already holds a token, the caller did not force
        // it, or there is no member to renew for. Past this point the method returns true whether
        // or not the renewal succeeds.
        if (isSessionValid() || !force || VVPApplication.instance.user == null) {
            return false;
        }
        try {
            // The future serves as both listener and error listener, so future.get blocks until
            // Volley delivers either one; an error reply surfaces as an exception from get.
            RequestFuture<String> future = RequestFuture.newFuture();
            ApiRequest request = new ApiRequest(Request.Method.POST, url("refreshToken"), future, future,
                    ApiRequestBuilder.buildRefreshRequest());
            VVPApplication.instance.addToRequestQueue(request);
            // Waits at most 30 seconds; a timeout, an error reply or a body that is not JSON lands
            // in the catch and is only logged.
            JSONObject reply = new JSONObject(future.get(30, TimeUnit.SECONDS));
            // The token is replaced only when status is 1 and a token field is present; otherwise
            // the empty token stays and the session remains invalid.
            if (reply.optInt("status") == 1 && reply.has("token")) {
                VVPApplication.instance.appInfo.token = reply.getString("token");
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return true;
    }

    /** True when the api_request row of apiId was last fetched longer than its interval ago. */
    public static boolean isExpired(DbConnection conn, int apiId) {
        // Column 0 is the interval and column 1 the last fetch time, both in milliseconds, to
        // match currentTimeMillis.
        Cursor c = conn.query("api_request", new String[]{"api_interval_time", "local_time"}, "api_id =?",
                new String[]{String.valueOf(apiId)}, null, null, null);
        try {
            // A missing cursor or row counts as expired, so an unknown apiId always fetches.
            // Example: interval 600000 and local_time 1000 ms ago give 1000 > 600000, which is
            // false, so the data is still fresh.
            return c == null || !c.moveToFirst()
                    || System.currentTimeMillis() - c.getLong(1) > c.getLong(0);
        } finally {
            // Runs after the return value is computed, so the cursor is closed on every path.
            conn.closeCursor(c);
        }
    }

    /** The per-page form of isExpired, kept in series_channel_api_time, with the same interval. */
    public static boolean isDataExpired(DbConnection conn, int dataType, int pageId) {
        // The row is selected by pageId alone, and the limit is a fixed 3600000 ms, one hour.
        Cursor c = conn.query("series_channel_api_time", new String[]{"time"}, "page_id =?",
                new String[]{String.valueOf(pageId)}, null, null, null);
        try {
            // Example: a page stored two hours ago gives 7200000 > 3600000, so it is expired; a
            // page with no row yet is expired as well.
            return c == null || !c.moveToFirst() || System.currentTimeMillis() - c.getLong(0) > 3600000L;
        } finally {
            conn.closeCursor(c);
        }
    }

    /** Records a successful fetch of apiId now, so isExpired is false for its interval. */
    public static void markFetched(DbConnection conn, int apiId) {
        ContentValues v = new ContentValues();
        v.put("local_time", System.currentTimeMillis());
        // An update only: if api_request has no row for apiId, nothing is written and isExpired
        // keeps returning true.
        conn.update("api_request", v, "api_id =?", new String[]{String.valueOf(apiId)});
    }

    /** Records a successful fetch of one page for isDataExpired. */
    static void markPageFetched(DbConnection conn, int pageId) {
        ContentValues v = new ContentValues();
        v.put("page_id", pageId);
        v.put("time", System.currentTimeMillis());
        // Unlike markFetched, this inserts, so the first fetch of a page creates its row;
        // CONFLICT_REPLACE replaces any row that clashes on a unique constraint.
        conn.getDatabase().insertWithOnConflict("series_channel_api_time", null, v,
                android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Carries only the base signed parameters; the tag is set on the request.
     */
    public static void getAppInfo(String tag, ApiCallback cb) throws Exception {
        post("getAppInfo", tag, ApiRequestBuilder.buildBaseRequest(), cb);
    }

    /** Registers the device; the callback gets the body and the posted parameters. */
    public static void setToken(String deviceIdentity, String userIdentity, String socialAccountId, ApiCallback cb) throws Exception {
        // The request carries the device identity and the current app token; it is sent without a
        // tag.
        post("setToken", null, ApiRequestBuilder.buildDeviceRequest(deviceIdentity, VVPApplication.instance.appInfo.token), cb, true);
    }

    public static void getGuestUserId(String appIdentity, ApiCallback cb) throws Exception {
        // Sent without a tag, using the base signed parameters.
        post("getGuestUserId", null, ApiRequestBuilder.buildBaseRequest(), cb);
    }

    /** Signs in with an account (user type 1) or the waiting third-party sign-in; the callback gets the body and the parameters. */
    public static void login(String tag, String account, String password, ApiCallback cb) throws Exception {
        // A waiting third-party sign-in supplies the user type and token; with none, the call uses
        // type 1 and an empty token.
        VVPApplication.ThirdUser third = VVPApplication.instance.thirdUser;
        post("login", tag, ApiRequestBuilder.buildLoginRequest(account, password, third == null ? 1 : third.userType,
                third == null ? "" : third.token), cb, true);
    }

    public static void changePwd(String tag, int userId, String oldPassword, String newPassword, ApiCallback cb) throws Exception {
        // Reads the account name from the current member, so VVPApplication.instance.user must be
        // set or this throws a NullPointerException.
        post("changePwd", tag, ApiRequestBuilder.buildChangePasswordRequest(VVPApplication.instance.user.accountName,
                oldPassword, newPassword), cb);
    }

    public static void getPayOrderInfo(String tag, int payMethod, int itemId, int itemType, int goodsId, ApiCallback cb) throws Exception {
        post("getPayOrderInfo", tag, ApiRequestBuilder.buildPayRequest(payMethod, itemId, itemType, goodsId), cb);
    }

    /** The member's purchase records. */
    public static void getConsumptionRecord(String tag, ApiCallback cb) throws Exception {
        post("getConsumptionRecord", tag, ApiRequestBuilder.buildListRequest(), cb);
    }

    /** The purchase records, for the shelf. */
    public static void requestShelfRecords(String tag, ApiCallback cb) throws Exception {
        getConsumptionRecord(tag, cb);
    }

    public static void requestBookDetail(boolean firstPage, int companyId, String companyIdentifier, String bookIdentifier,
                                         int bookId, String tag, ApiCallback cb) throws Exception {
        post("requestBookDetail", tag, ApiRequestBuilder.buildCompanyBookRequest(firstPage, companyIdentifier, bookIdentifier,
                bookId, companyId), cb);
    }

    public static void requestSeriesDetail(boolean firstPage, int seriesId, String seriesIdentifier, String tag, ApiCallback cb) throws Exception {
        post("requestSeriesDetail", tag, ApiRequestBuilder.buildSeriesNerfRequest(firstPage, seriesId, seriesIdentifier), cb);
    }

    /** One store page: its channels with their rows. */
    public static void requestPageData(String tag, int pageId, ApiCallback cb) throws Exception {
        post("requestPageData", tag, ApiRequestBuilder.buildPageRequest(pageId), cb);
    }

    public static void getCategoryBook(int channelId, int categoryId, int page, boolean onlyNode, String tag, ApiCallback cb) throws Exception {
        post("getCategoryBook", tag, ApiRequestBuilder.buildCategoryRequest(channelId, categoryId, page, onlyNode), cb);
    }

    public static void searchByKeyWord(String tag, String keyword, ApiCallback cb) throws Exception {
        post("searchByKeyWord", tag, ApiRequestBuilder.buildSearchRequest(keyword), cb);
    }

    /** The hot keywords. */
    public static void getKeyword(String tag, ApiCallback cb) throws Exception {
        post("getKeyword", tag, ApiRequestBuilder.buildSimpleRequest(), cb);
    }

    /** seriesJson: [{"seriesId":n,"seriesIdentifier":s}]. */
    public static void getBookIdBySeries(String tag, ApiCallback cb, String seriesJson) throws Exception {
        post("getBookIdBySeries", tag, ApiRequestBuilder.buildSeriesRequest(seriesJson), cb);
    }

    public static void getUserInfo(String tag, ApiCallback cb) throws Exception {
        // Needs a signed-in member, since user.id is read before the request is built.
        post("getUserInfo", tag, ApiRequestBuilder.buildUserIdRequest(VVPApplication.instance.user.id), cb);
    }

    public static void getCompanyInfo(String tag, ApiCallback cb) throws Exception {
        post("getCompanyInfo", tag, ApiRequestBuilder.buildDetailRequest(), cb);
    }

    /** The member's messages after lastMessageId. */
    public static void getMessages(String tag, int lastMessageId, ApiCallback cb) throws Exception {
        post("getMessages", tag, ApiRequestBuilder.buildMessageRequest(lastMessageId), cb);
    }

    /** The services offered to the member (service id 0: all of them). */
    public static void getServiceData(String tag, int userId, ApiCallback cb) throws Exception {
        post("getServiceData", tag, ApiRequestBuilder.buildServiceRequest(userId, 0, 0), cb);
    }

    /** An activation (or QR) code for the signed-in member. */
    public static void activate(String code, ApiCallback cb) throws Exception {
        // Sent without a tag, so cancelling requests by tag never reaches it.
        post("activate", null, ApiRequestBuilder.buildCodeRequest(code), cb);
    }

    public static void setMessageRead(String tag, int messageId, ApiCallback cb) throws Exception {
        // Shares buildMessageRequest with getMessages; here the id names the single message to
        // mark as read.
        post("setMessageRead", tag, ApiRequestBuilder.buildMessageRequest(messageId), cb);
    }

    public static void sendParams(HashMap<String, String> keys, HashMap<String, String> times, String tag, ApiCallback cb) throws Exception {
        post("sendParams", tag, ApiRequestBuilder.buildBookKeyRequest(keys, times), cb);
    }

    public static void sendSyncParams(HashMap<String, String> keys, HashMap<String, String> times, String tag, ApiCallback cb) throws Exception {
        // Same map shapes as sendParams, built through the series-key builder instead of the
        // book-key one.
        post("sendSyncParams", tag, ApiRequestBuilder.buildSeriesKeyRequest(keys, times), cb);
    }

    /** Asks the server to send a code to the phone or address (mode 1 register, 2 reset password, 3 bind). */
    public static void sendCode(String tag, String account, int mode, ApiCallback cb) throws Exception {
        post("sendCode", tag, ApiRequestBuilder.buildAccountActionRequest(account, mode), cb);
    }

    public static void verifyCode(String tag, String account, String code, ApiCallback cb) throws Exception {
        post("verifyCode", tag, ApiRequestBuilder.buildVerifyCodeRequest(account, code), cb);
    }

    /** Creates an account; the password is its MD5 digest. */
    public static void register(String tag, String account, String password, ApiCallback cb) throws Exception {
        post("register", tag, ApiRequestBuilder.buildRegisterRequest(account, password), cb);
    }

    /** Sets a new password (MD5 digest) for an account whose code was verified. */
    public static void resetPassword(String tag, String account, String password, ApiCallback cb) throws Exception {
        post("resetPassword", tag, ApiRequestBuilder.buildPasswordRequest(account, password), cb);
    }

    /**
     * Sends one profile change of the signed-in member as a multipart post (type 0 birthday
     * "yyyy-MM-dd", 1 province, 2 gender, 3 nickname, 4 the saved head image file).
     */
    public static void updateProfile(int type, Object value, final ApiCallback cb) throws Exception {
        // Bypasses the Volley queue and post's tagging, so it cannot be cancelled by tag; success
        // and failure still map onto onSuccess and onFail.
        HttpClientManager.getInstance().httpClient.post(url("updateProfile"), ApiRequestBuilder.buildProfileUpdate(type, value),
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String body) {
                        // Only the body is passed on; the status code and headers are dropped.
                        cb.onSuccess(body);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
                        // Logged before onFail, the same order as post's error path.
                        ErrorLogger.log(error);
                        cb.onFail();
                    }
                });
    }

    static void post(String action, String tag, HashMap<String, String> params, ApiCallback cb) {
        // Plain form: the callback receives only the body.
        post(action, tag, params, cb, false);
    }

    /** Posts the signed parameters to the action; a null callback ignores the answer. */
    static void post(String action, String tag, final HashMap<String, String> params, final ApiCallback cb,
                     final boolean withParams) {
        ApiRequest request = new ApiRequest(Request.Method.POST, url(action), new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                // A null callback still lets the request run; the reply is simply dropped.
                if (cb == null) return;
                if (withParams) {
                    // Hands back the same map that was posted, so the callback can see what it
                    // sent, for example the account used at login.
                    cb.onSuccessWithParams(body, params);
                } else {
                    cb.onSuccess(body);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both an unreachable server and an error status arrive here, and each is logged
                // before the callback.
                ErrorLogger.log(error);
                if (cb != null) cb.onFail();
            }
        }, params);
        // A null tag leaves the request untagged.
        if (tag != null) request.setTag(tag);
        // Returns at once; the listener above runs later, when Volley delivers the reply.
        VVPApplication.instance.addToRequestQueue(request);
    }
}
