/*
 * Runnable that performs one request on the Apache client it is given. It builds the URL from the
 * address and query params, sends a GET or a POST with gzip accepted and the caller's headers, and
 * passes the body stream, status or error to the callback. The connection manager is shut down on
 * every path out of run.
 */
package com.linecorp.common.android.growthy.httpclient;

import android.net.Uri;
import android.text.TextUtils;

import com.linecorp.common.android.growthy.NetworkReachability;
import com.linecorp.common.android.growthy.httpclient.apachehttpclientwrap.HttpClientWrap;

import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public class HttpClientThreadApacheHttpClient extends HttpRequestTask {

    private boolean https;
    private Map<String, String> params;
    private HttpClient.Response response;
    private HttpClientWrap client;

    public HttpClientThreadApacheHttpClient(String method, boolean https, String url, Map<String, String> params, Map<String, String> headers, String body, HttpClient.Response response, HttpClientWrap client){
        // method, url, headers and body are fields inherited from HttpRequestTask.
        this.method = method;
        this.https = https;
        this.url = url;
        this.params = params;
        this.headers = headers;
        this.body = body;
        this.response = response;
        this.client = client;

    }

    @Override
    public void run() {
        // With no network, no request is made and the callback gets status 6000 with no stream and
        // no error.
        if (NetworkReachability.isNetworkConnected() == false) {
            response.onResponse(null, 6000, null);
            client.getConnectionManager().shutdown();
            return;
        }

        HttpClientWrap httpclient = client;
        Uri.Builder b = new Uri.Builder();
        String _url;

        if (https == HttpClient.MODE_HTTPS) {
            b.scheme("https");
            if (url.startsWith("https://")) {
                _url = url.substring("https://".length());
            } else {
                _url = url;
            }
        } else {
            b.scheme("http");
            if (url.startsWith("http://")) {
                _url = url.substring("http://".length());
            } else {
                _url = url;
            }
        }
        b.encodedAuthority(_url);


        if (params != null) {
            for (String key : params.keySet()) {
                b.appendQueryParameter(key, params.get(key));

            }
        }

        HttpResponse res;
        try {
            HttpUriRequest req;
            // Sends a GET or a POST as asked, a POST with any body as a UTF-8 string entity.
            if (method.equals("GET")) {
                req = new HttpGet(b.build().toString());
            }  else {
                req = new HttpPost(b.build().toString());
                if (body != null) ((HttpPost) req).setEntity(new StringEntity(body, "UTF-8"));
            }

            // Set before the caller's headers, so a caller header named Accept-Encoding replaces
            // this value.
            req.setHeader("Accept-Encoding", "gzip, deflate");
            if (headers != null) {
                for (String key : headers.keySet()) {
                    req.setHeader(key, headers.get(key));
                }
            }

            res = httpclient.execute(req);

        }  catch (Exception e) {
            response.onResponse(null, -1, e);
            httpclient.getConnectionManager().shutdown();
            return;

        } catch (Throwable e) {
            response.onResponse(null, -1, null);
            httpclient.getConnectionManager().shutdown();
            throw e;
        }


        // A missing response or status line is reported as -1.
        if ((res == null) || (res.getStatusLine() == null)) {
            response.onResponse(null, -1, null);

        } else {
            if (res.getEntity() == null) {
                response.onResponse(null, res.getStatusLine().getStatusCode(), null);

            } else {
                try {
                    if (isGzipEncoded(res) == false) {
                        response.onResponse(res.getEntity().getContent(), res.getStatusLine().getStatusCode(), null);

                    } else {
                        response.onResponse(new GZIPInputStream(res.getEntity().getContent()), res.getStatusLine().getStatusCode(), null);
                    }

                } catch (Exception e) {
                    response.onResponse(null, res.getStatusLine().getStatusCode(), e);

                }
            }
        }
        // This runs after the callback returns, so the stream must be read inside onResponse.
        httpclient.getConnectionManager().shutdown();

    }

    /**
     * Matches any encoding that contains "gzip", such as "x-gzip"; a missing or empty header
     * counts as not gzip, and deflate bodies are passed on undecoded.
     */
    private boolean isGzipEncoded(HttpResponse res) {
        Header contentEncoding = res.getEntity().getContentEncoding();

        if (contentEncoding == null) {
            return false;

        } else {
            String encoding = contentEncoding.getValue();
            if (TextUtils.isEmpty(encoding) || !encoding.contains("gzip")) {
                return false;

            } else {
                return true;
            }
        }
    }
}
