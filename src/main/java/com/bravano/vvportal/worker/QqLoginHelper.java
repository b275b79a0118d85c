/*
 * Runs after the QQ SDK has signed the user in. handleQqLogin checks the session, records the
 * third-party user on the application, then sends the server login on the executor. The reply and
 * the open id go to LoginWorker.loginWithMap. cancelLogin undoes the pending state by cancelling
 * requests tagged TAG and clearing the third-party user.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.tencent.tauth.Tencent;

import java.util.HashMap;

/**
 * Turns a finished QQ sign-in into a sign-in on the app's server: the QQ open id becomes the
 * waiting third-party user, the server's login is called with it, and LoginWorker broadcasts the
 * result as third_login_success. Without a QQ session, or when the server cannot be asked, it
 * broadcasts third_login_fail.
 */
public class QqLoginHelper {
    /**
     * Tags the login request so that cancelLogin can cancel it by this name.
     */
    static final String TAG = "QqLoginHelper";
    /** The member type of a third-party (QQ) sign-in. */
    static final int QQ_USER_TYPE = 3;

    public static void handleQqLogin(Tencent tencent) {
        final String openId = tencent == null ? null : tencent.getOpenId();
        // A null Tencent gives a null open id, and isEmpty then short-circuits, so getAccessToken
        // is never called on null. A missing token also fails.
        if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(tencent.getAccessToken())) {
            sendLoginFail();
            return;
        }
        // The third-party user is set before the request goes out, and the open id doubles as its
        // token.
        VVPApplication.ThirdUser thirdUser = new VVPApplication.ThirdUser();
        thirdUser.token = openId;
        thirdUser.userType = QQ_USER_TYPE;
        VVPApplication.instance.thirdUser = thirdUser;
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The open id is sent as the account name, and the request is tagged with TAG.
                    ServerApi.login(TAG, openId, "", new ApiCallback() {
                        @Override
                        public void onSuccessWithParams(String response, HashMap<String, String> params) {
                            // The request's params and the open id go on to LoginWorker, which
                            // finishes the sign-in.
                            LoginWorker.loginWithMap(params, response, openId, null);
                        }

                        @Override
                        public void onFail() {
                            sendLoginFail();
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendLoginFail();
                }
            }
        });
    }

    /** Drops a QQ sign-in still waiting for the server. */
    public static void cancelLogin() {
        // Cancels the tagged request first, then clears the third-party user.
        VVPApplication.instance.cancelRequests(TAG);
        VVPApplication.instance.thirdUser = null;
    }

    private static void sendLoginFail() {
        BroadcastHelper.sendBroadcast(new Intent("third_login_fail"));
    }
}
