/*
 * Transport for newer API levels: each send wraps the request details, timeouts and callback in an
 * HttpClientThreadHttpUrlConnection task and runs it on a thread pool.
 */
package com.linecorp.common.android.growthy.httpclient;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpClientImplHttpUrlConnection implements IHttpClientImpl {

    private static final String TAG = HttpClientImplHttpUrlConnection.class.getSimpleName();

    /**
     * Same pool shape as the Apache transport: at most five requests run at once, and a sixth is
     * rejected while all five are busy.
     */
    protected static ExecutorService executor = new ThreadPoolExecutor(0, 5, 120L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

    @Override
    public void send(String method, boolean isHttps, String url, Map<String, String> params, Map<String, String> headers, String body, HttpClient.Response response, int connectionTimeout, int readTimeout) {
        executor.execute(new HttpClientThreadHttpUrlConnection(method, isHttps, url, params, headers, body, response, connectionTimeout, readTimeout, null));

    }

}
