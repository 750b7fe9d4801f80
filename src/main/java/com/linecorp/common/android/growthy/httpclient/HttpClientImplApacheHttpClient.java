/*
 * Transport for old API levels on Apache HttpClient. Each send builds a new HttpClientWrap around
 * its own ThreadSafeClientConnManager, using a scheme registry and params that all calls share,
 * and runs the request as a task on a small thread pool. The task owns that client and shuts it
 * down when it finishes.
 */
package com.linecorp.common.android.growthy.httpclient;

import com.linecorp.common.android.growthy.httpclient.apachehttpclientwrap.FixedSSLSocketFactoryForHttpClient;
import com.linecorp.common.android.growthy.httpclient.apachehttpclientwrap.HttpClientWrap;
import com.linecorp.common.android.growthy.util.GLog;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientImplApacheHttpClient implements IHttpClientImpl {

    private static final String TAG = HttpClientImplApacheHttpClient.class.getSimpleName();

    /**
     * The pool starts with no threads and can grow to 5; idle threads end after 120 seconds. A
     * SynchronousQueue holds no tasks, so a sixth request sent while five are running is rejected
     * with RejectedExecutionException, which HttpClient reports as status 600.
     */
    protected static ExecutorService executor = new ThreadPoolExecutor(0, 5, 120L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

    /**
     * These are built lazily by createHttpClient and kept for the life of the process.
     */
    private static SchemeRegistry schemeRegistry = null;
    private static HttpParams params = null;

    @Override
    public void send(String method, boolean isHttps, String url, Map<String, String> params, Map<String, String> headers, String body, HttpClient.Response resoponse, int connectionTimeout, int readTimeout) {
        // The client is created on the caller's thread, so a scheme registration failure is thrown
        // from send rather than from the task.
        executor.execute(new HttpClientThreadApacheHttpClient(method, isHttps, url, params, headers, body, resoponse, createHttpClient(connectionTimeout, readTimeout)));

    }

    /**
     * The registry and params are built on the first call and shared by every later client; the
     * timeouts are set on each call. If scheme registration throws, the registry is dropped so the
     * next call builds it again, and the exception goes to HttpClient, which reports status 600.
     */
    private static HttpClientWrap createHttpClient(int connectionTimeout, int readTimeout) {
        if (schemeRegistry == null) {
            schemeRegistry = new SchemeRegistry();
            try {
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", FixedSSLSocketFactoryForHttpClient.getInstance(), 443));

            }  catch (Exception e1) {
                GLog.e(TAG, "getHttpClient fail. " + e1.getLocalizedMessage(), e1);
                schemeRegistry = null;
                throw e1;
            }

        }

         if(params == null) {
             params = new BasicHttpParams();
             HttpProtocolParams.setContentCharset(params, "UTF-8");
             HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        }
        HttpConnectionParams.setSoTimeout(params, readTimeout);
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);

        // A new connection manager is made per request, and the task shuts it down after it
        // answers.
        return new HttpClientWrap(new ThreadSafeClientConnManager(params, schemeRegistry), params);
    }

}
