/*
 * Volley asks getParams for the form body, parseNetworkResponse for the reply text, and
 * deliverResponse to pass that text to the listener. Failures go to the error listener handed to
 * the superclass.
 */
package com.bravano.vvportal.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One call to the API server: a Volley request that sends the signed parameters as a form body
 * and hands the reply body, read as UTF-8, to the listener.
 */
public class ApiRequest extends Request<String> {

    private final Response.Listener<String> listener;
    private final HashMap<String, String> params;

    public ApiRequest(int method, String url, Response.Listener<String> listener,
                      Response.ErrorListener errorListener, HashMap<String, String> params) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
        // Replies depend on the posted body, so none is served from the cache.
        setShouldCache(false);
    }

    @Override
    protected Map<String, String> getParams() {
        // Builds a fresh map with each null value replaced by an empty string, so every parameter
        // is sent. params itself must not be null, since it is iterated here.
        HashMap<String, String> form = new HashMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            form.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        return form;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // The body is decoded as UTF-8 whatever charset the reply headers name.
        return Response.success(new String(response.data, StandardCharsets.UTF_8),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
