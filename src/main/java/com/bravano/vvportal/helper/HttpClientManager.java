package com.bravano.vvportal.helper;

import com.a.a.a.u;

public class HttpClientManager {
    /**
     * Public and shared: every caller uses this one client instance.
     */
    public u httpClient;

    private HttpClientManager () {
        httpClient = new u();
    }

    /**
     * Holder idiom: the instance is created lazily and thread-safely on the first getInstance
     * call.
     */
    private static class InstanceHolder {
        private static final HttpClientManager instance = new HttpClientManager();
    }

    public static HttpClientManager getInstance() {
        return InstanceHolder.instance;
    }


}
