/*
 * Holds one shared AsyncHttpClient, created on the first getInstance() call; the holder class
 * makes that creation happen once even with concurrent callers.
 */
package com.bravano.vvportal.helper;

import com.loopj.android.http.AsyncHttpClient;

public class HttpClientManager {
    public AsyncHttpClient httpClient;

    private HttpClientManager () {
        httpClient = new AsyncHttpClient();
    }

    private static class InstanceHolder {
        private static final HttpClientManager instance = new HttpClientManager();
    }

    public static HttpClientManager getInstance() {
        return InstanceHolder.instance;
    }


}
