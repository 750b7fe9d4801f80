/*
 * Runs one HTTP request on HttpURLConnection and reports the outcome through the stored callback.
 * The URL is built from the base URL plus the query parameters, with a scheme prefixed when
 * missing, and the connection is configured with the optional SSL socket factory, timeouts,
 * headers and body. A gzip response stream is unwrapped, and a failed read falls back to the error
 * stream. The callback gets the stream, status code and exception once per run, and the connection
 * is disconnected only after the callback returns, so the callback must read the stream before
 * returning.
 */
package com.linecorp.common.android.growthy.httpclient;

import com.linecorp.common.android.growthy.NetworkReachability;
import com.linecorp.common.android.growthy.util.GLog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpClientThreadHttpUrlConnection extends HttpRequestTask {
    private static final String TAG = HttpClientThreadHttpUrlConnection.class.getSimpleName();
    /**
     * Used only when the opened connection is HTTPS; null keeps the connection's default factory.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * Copies the request into the inherited fields; connectionTimeout becomes the connect timeout
     * and soTimeout the read timeout, both in milliseconds as HttpURLConnection expects.
     */
    public HttpClientThreadHttpUrlConnection(String method, boolean isHttps, String aUrl, Map<String, String> reqParams,
            Map<String, String> headers, String reqBody, HttpClient.Response httpClientResponse, int connectionTimeout,
            int soTimeout, SSLSocketFactory sslSocketFactory) {
        this.method = method;
        this.secure = isHttps;
        this.url = aUrl;
        this.queryParams = reqParams;
        this.headers = headers;
        this.body = reqBody;
        this.callback = httpClientResponse;
        this.connectTimeout = connectionTimeout;
        this.readTimeout = soTimeout;
        this.sslSocketFactory = sslSocketFactory;
    }

    public void run() {
        if (!NetworkReachability.isNetworkConnected()) {
            GLog.e(TAG, "Netework is off-line");
            // Offline is reported as status 6000 with a null stream and a null exception, and no
            // connection is attempted.
            callback.onResponse(null, 6000, null);
            return;
        }

        // Stays Integer.MIN_VALUE when getResponseCode throws an IOException whose message does
        // not mention an authentication challenge.
        int statusCode = Integer.MIN_VALUE;
        Exception exception = null;

        InputStream is = null;
        HttpURLConnection urlConnection = null;
        try {
            // The first key prepends url plus "?" and later keys add "&"; for url "host/p" and
            // {a=1, b=2} this gives "host/p?a=1&b=2", in the map's iteration order, with keys and
            // values appended as given.
            StringBuffer urlPath = new StringBuffer();
            if (queryParams != null) {
                for (String key : queryParams.keySet()) { // URL query parameters
                    if (urlPath.length() != 0) {
                        urlPath.append("&");
                    } else {
                        urlPath.append(url + "?");
                    }
                    urlPath.append(key + "=");
                    urlPath.append(queryParams.get(key));
                }
            } else {
                urlPath.append(url);
            }
            // Tests the original url, not the built path; a url starting with "https" also passes
            // the plain "http" test, so it is never given a second scheme.
            if (secure) {
                if (url.startsWith("https") == false) {
                    urlPath.insert(0, "://");
                    urlPath.insert(0, "https");
                }
            } else {
                if (url.startsWith("http") == false) {
                    urlPath.insert(0, "://");
                    urlPath.insert(0, "http");
                }
            }

            URL targetURL = new URL(urlPath.toString());
            urlConnection = (HttpURLConnection) targetURL.openConnection();
            if (sslSocketFactory != null && urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslSocketFactory);
            }

            urlConnection.setUseCaches(false);
            // The method string goes to the connection unchanged, so it must be a verb
            // HttpURLConnection accepts or a ProtocolException reaches the outer catch.
            urlConnection.setRequestMethod(method);

            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);

            if (body != null) {
                // Must be set before connect(), or getOutputStream() below fails.
                urlConnection.setDoOutput(true); // When writing data to
                                                 // stream,
                                                 // setDoOutput( true ) should
                                                 // be set.
            }

            if (headers != null) {
                for (String key : headers.keySet()) {
                    urlConnection.setRequestProperty(key, headers.get(key));
                }
            }

            // All request properties are set before connect(), because the connection rejects
            // changes to them once connected.
            urlConnection.setDoInput(true);
            urlConnection.connect();

            if (body != null) {
                BufferedOutputStream bos = new BufferedOutputStream(
                        urlConnection.getOutputStream());
                // getBytes() without an argument encodes the body in the platform default charset.
                bos.write(body.getBytes());
                bos.flush();
            }

            try {
                // Reading the status sends the request; getInputStream then throws IOException for
                // error statuses, which moves control to the catch that falls back to the error
                // stream.
                statusCode = urlConnection.getResponseCode();
                is = urlConnection.getInputStream();
                // GZIPInputStream reads the gzip header in its constructor, so a body that is not
                // gzip fails here and takes the same catch path.
                if (urlConnection.getContentEncoding() != null
                        && urlConnection.getContentEncoding().equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }
            } catch (IOException e) {
                // a failed authentication challenge is reported as 401
                if (e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
                    statusCode = 401;
                }

                GLog.e(TAG, " catch. IOException e:" + e.toString());
                // Closes any stream opened before the failure before replacing it with the error
                // stream, which can itself be null.
                if (is != null) {
                    is.close();
                }
                is = urlConnection.getErrorStream();
            }
        } catch (Exception e) {
            // Any failure outside the inner catch, such as a malformed URL or a failed connect, is
            // reported as 6001 along with the exception.
            statusCode = 6001;
            exception = e;
            GLog.e(TAG, "exception:" + e.toString());
        } finally {
            // Runs on every path through the try, so the callback always hears about the request,
            // even when the stream is null.
            callback.onResponse(is, statusCode, exception);

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
