/*
 * Base for runnable HTTP requests, holding the method, scheme flag, URL, query parameters,
 * headers, body, callback and timeouts that a subclass fills in and then uses in run().
 */
package com.linecorp.common.android.growthy.httpclient;

import java.util.Map;

abstract class HttpRequestTask implements Runnable {
    protected String method;
    protected boolean secure;
    protected String url;
    protected Map<String, String> queryParams;
    protected Map<String, String> headers;
    protected String body;
    protected HttpClient.Response callback;
    protected int connectTimeout;
    protected int readTimeout;

    abstract public void run();
}
