/*
 * Static entry point for HTTP calls: it picks a transport by Android API level, builds that
 * transport once and keeps it, and passes each GET or POST to it along with the current timeouts.
 * The transport runs the request on another thread and reports through Response. Errors thrown
 * while handing off the request are reported at once, on the caller's thread, with status 600.
 */
package com.linecorp.common.android.growthy.httpclient;

import android.os.Build;

import com.linecorp.common.android.growthy.util.GLog;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpClient {

    private static final String TAG = HttpClient.class.getSimpleName();

    /**
     * Gets the body stream, the status and any error. Status 600 marks a failed hand-off, and the
     * Apache transport also uses -1 and 6000.
     */
    public static interface Response {
        public void onResponse(InputStream is, int status, Exception error);
    }

    /**
     * Values for the isHttps argument.
     */
    public static final boolean MODE_HTTP = false;
    public static final boolean MODE_HTTPS = true;

    /**
     * Milliseconds. These are read on each call, so a change affects only requests sent after it.
     */
    protected static int connectionTimeout = 5000;
    protected static int readTimeout = 10000;
    private static IHttpClientImpl impl = null;

    public static void setConnectionTimeout(int timeout) {
        connectionTimeout = timeout;
    }

    public static void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    /**
     * API level 8 or lower uses Apache HttpClient and later levels use HttpURLConnection; the
     * first choice is cached in impl and reused.
     */
    private static IHttpClientImpl selectImpl() {
        if (Build.VERSION.SDK_INT <= 8) {
            if (impl == null) {
                impl = new HttpClientImplApacheHttpClient();
            }

            return impl;

        } else {
            if (impl == null) {
                impl = new HttpClientImplHttpUrlConnection();
            }

            return impl;
        }
    }

    public static void aSyncPost(boolean isHttps, String url, Map<String, String> params, Map<String, String> headers, String body, Response response) {
        IHttpClientImpl impl = selectImpl();
        try {
            // Exceptions thrown here, such as a rejected task when the transport's thread pool is
            // full, come back through the callback instead of to the caller.
            impl.send("POST", isHttps, url, params, headers, body, response, connectionTimeout, readTimeout);

        } catch (Exception e) {
            GLog.e(TAG, "aSyncPost " + e.getLocalizedMessage(), e);
            if (response != null) {
                response.onResponse(null, 600, e);
            }
        }
    }

    public static void aSyncGet(boolean isHttps, String url, Map<String, String> params, Map<String, String> headers, Response response) {
        IHttpClientImpl impl = selectImpl();
        try {
            impl.send("GET", isHttps, url, params, headers, null, response, connectionTimeout, readTimeout);

        } catch (Exception e) {
            GLog.e(TAG, "aSyncGet " + e.getLocalizedMessage(), e);
            if (response != null) {
                response.onResponse(null, 600, e);
            }

        }
    }

    /**
     * Keys are appended as they are, values are URL-encoded as UTF-8, and pairs follow the map's
     * iteration order. For example {a="x y", b="1"} gives "a=x+y&b=1", and an empty map gives "".
     */
    public static String mapToPostString(java.util.Map<String, String> data) {

        StringBuilder postData = new StringBuilder("");

        boolean first = true;
        for (java.util.Iterator<java.util.Map.Entry<String, String>> i = data.entrySet().iterator(); i.hasNext(); ) {
            java.util.Map.Entry<String, String> entry = i.next();

            if (first) {
                first = false;
            } else {
                postData.append("&");
            }
            postData.append(entry.getKey());
            postData.append("=");

            try {
                postData.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return postData.toString();
    }

}
