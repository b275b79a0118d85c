/*
 * Runs login requests on the application executor and reports their results as broadcasts, and
 * reads or changes the signed-in user held in VVPApplication.instance. Both login paths open the
 * main database session, let JsonResponseParser parse the answer into it, broadcast the returned
 * status, and close the session in finally. The mode checks read user.type, and logout swaps user
 * back to the guest member before broadcasting.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.database.CacheManager;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.api.JsonResponseParser;

import java.util.HashMap;

public class LoginWorker {
    public static void loginWithCode(final String code, final String account, final String pwd) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection helper = DbSessionManager.getInstance().openDatabase();
                try {
                    // The status is broadcast as is; any returned value is sent as a success, and
                    // only an exception leads to the fail broadcast, always with code 0.
                    int status = JsonResponseParser.parseUserAccount(helper, code);
                    broadcastLoginSuccess(status, account, pwd);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastLoginFail(0);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    public static void loginWithMap(final HashMap<String, String> map, final String url, final String account, final String pwd) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection helper = DbSessionManager.getInstance().openDatabase();
                try {
                    // Same flow as loginWithCode, except the parser is given the map and url
                    // instead of a code.
                    int status = JsonResponseParser.parseSignedStatus(helper, map, url);
                    broadcastLoginSuccess(status, account, pwd);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastLoginFail(0);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    // Without a password the login came from a third-party account.
    private static void broadcastLoginSuccess(int status, String account, String pwd) {
        Intent intent = new Intent();
        // The status, account and password go out on every success intent, on both branches below.
        intent.putExtra("key_worker_data", status);
        intent.putExtra("key_login_account", account);
        intent.putExtra("key_login_pwd", pwd);
        // TextUtils.isEmpty treats null and "" alike, so a null pwd also takes the third-party
        // branch and gets the kick-member flag set to true.
        if (!TextUtils.isEmpty(pwd)) {
            intent.setAction("login_worker_success");
        } else {
            intent.setAction("third_login_success");
            intent.putExtra("key_is_third_kick_member", true);
        }
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Public, so other code can send a fail with its own code; the two login tasks here always
     * pass 0.
     */
    public static void broadcastLoginFail(int status) {
        Intent intent = new Intent();
        intent.setAction("login_worker_fail");
        intent.putExtra("key_worker_error_code", status);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * All four mode checks return false when VVPApplication.instance is null; otherwise they read
     * user.type and expect user to be non-null.
     */
    public static boolean isNormalMode() {
        return VVPApplication.instance != null && VVPApplication.instance.user.type == 1;
    }

    public static boolean isWorkerMode() {
        return VVPApplication.instance != null && VVPApplication.instance.user.type == 2;
    }

    public static boolean isThirdPartyMode() {
        return VVPApplication.instance != null && VVPApplication.instance.user.type == 3;
    }

    public static boolean isGuestMode() {
        // True for any type other than 1, 2 or 3, so the four checks never overlap, and with an
        // application instance exactly one of them is true.
        return VVPApplication.instance != null && VVPApplication.instance.user.type != 2 && VVPApplication.instance.user.type != 3 && VVPApplication.instance.user.type != 1;
    }

    public static void logout() {
        if (VVPApplication.instance != null) {
            // Viewer data is removed only for a positive current book id; currentBookId itself is
            // not reset here.
            if (VVPApplication.instance.currentBookId > 0) {
                ViewerManager.getInstance().removeBookData(VVPApplication.instance.currentBookId);
            }
            // Back to the guest member that start-up set; the signed-out member is stored as signed out.
            CacheManager.getInstance().signOut(VVPApplication.instance.user);
            VVPApplication.instance.user = VVPApplication.instance.guestMember;
        }
        // Sent even when there is no application instance and nothing was changed.
        BroadcastHelper.sendBroadcast(new Intent("logout_success"));
    }
}
