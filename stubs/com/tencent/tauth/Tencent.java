package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the QQ sign-in SDK (com.tencent.tauth), which is not served by any public Maven
 * repository. It has only the members the app calls. It signs nobody in: login answers the
 * listener with an error at once, and no session (open id, token) ever exists.
 */
public class Tencent {
    /** Error code given to the listener: the QQ service is not part of this build. */
    public static final int ERROR_NOT_AVAILABLE = -1;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Starts a sign-in; here it reports at once that QQ sign-in is not available. */
    public int login(Activity activity, String scope, IUiListener listener) {
        // Calls onError before login returns, and ignores activity and scope; the real SDK opens
        // the QQ authorization screen and reports its result later, through handleResultData.
        if (listener != null) {
            listener.onError(new UiError(ERROR_NOT_AVAILABLE, "QQ sign-in is not available in this build", appId));
        }
        return ERROR_NOT_AVAILABLE;
    }

    /** Hands a sign-in result from onActivityResult to the listener; no result ever comes here. */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }

    /** The signed-in QQ user's open id; null, because nobody is signed in. */
    public String getOpenId() {
        return null;
    }

    /** The QQ access token; null, because nobody is signed in. */
    public String getAccessToken() {
        return null;
    }
}
