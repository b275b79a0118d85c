/*
 * Base for server-call results with every slot empty by default, so a subclass overrides only the
 * outcomes it handles.
 */
package com.bravano.vvportal.callback;

import java.util.HashMap;

/**
 * The answer of one server call (ServerApi, MessageRequests, BookDownloader). Callers override
 * the slots they need; the others do nothing. A reply body goes to onSuccess, or to
 * onSuccessWithParams for the calls that hand back their request parameters as well (login,
 * device registration); a failed or unreachable call ends in onFail.
 */
public abstract class ApiCallback {

    public void onSuccess(String body) {
    }

    /** By default the body goes on to onSuccess. */
    public void onSuccessWithParams(String body, HashMap<String, String> params) {
        // Forwarding here lets a caller that overrides only onSuccess still receive the body; the
        // parameters are then dropped.
        onSuccess(body);
    }

    public void onFail() {
    }
}
