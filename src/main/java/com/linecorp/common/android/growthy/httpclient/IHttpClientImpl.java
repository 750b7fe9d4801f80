/*
 * Every request detail, including both timeouts, is passed on each call, so an implementation
 * needs no request state of its own.
 */
package com.linecorp.common.android.growthy.httpclient;

import java.util.Map;

/**
 * One way of sending a request; HttpClient picks the implementation by API level. The result reaches
 * the response callback once, on a worker thread.
 */
public interface IHttpClientImpl {
    void send(String method, boolean isHttps, String url, Map<String, String> params, Map<String, String> headers, String body, HttpClient.Response response, int connectionTimeout, int readTimeout);
}
