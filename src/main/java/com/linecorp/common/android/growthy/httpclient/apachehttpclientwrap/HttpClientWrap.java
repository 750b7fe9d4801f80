/*
 * DefaultHttpClient subclass that decompresses gzip responses for the execute overload taking a
 * ResponseHandler. It wraps the caller's handler in one that checks the entity's Content-Encoding.
 * When that says gzip, the handler receives a response wrapper whose getEntity returns a
 * GZIPHttpEntity, so reading the content yields decompressed bytes. Every other response call
 * passes through to the real response. Only this overload is overridden, so the other execute
 * overloads return responses as received.
 */
package com.linecorp.common.android.growthy.httpclient.apachehttpclientwrap;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class HttpClientWrap extends DefaultHttpClient {

	// sub org.apache.http.client.HttpClient
	public HttpClientWrap(ThreadSafeClientConnManager conman, HttpParams params) {
		// Passes the thread-safe connection manager and parameters straight to DefaultHttpClient.
		super(conman, params);
	}

    @Override
    public <T> T execute(HttpUriRequest request, final ResponseHandler<? extends T> handler) throws IOException {
        // The wrapping handler decides per response, so compressed and uncompressed responses can
        // go through the same client.
        return super.execute(request, new ResponseHandler<T>() {
            public T handleResponse(org.apache.http.HttpResponse response) throws IOException {
                if(isGzipEncoded(response)) {
                    return handler.handleResponse(new GzipResponseWrapper(response));
                }

                return handler.handleResponse(response);
            }
        });
    }

    private boolean isGzipEncoded(org.apache.http.HttpResponse response) {
        // Checks the entity's Content-Encoding header, not the response headers. A response
        // without an entity is not gzip.
        if (response.getEntity() == null) return false;
        Header encoding = response.getEntity().getContentEncoding();
        if(encoding == null) return false;

        String value = encoding.getValue();
        // Uses contains rather than equality, so "x-gzip" or "gzip, deflate" also count as gzip; a
        // null or empty value does not.
        return !TextUtils.isEmpty(value) && value.contains("gzip");
    }

    /**
     * Inner response that changes only getEntity; headers, status line, locale and params are all
     * read from and written to the wrapped response.
     */
    class GzipResponseWrapper implements HttpResponse {
        private HttpResponse delegate;
        public GzipResponseWrapper(HttpResponse delegate) {
            this.delegate = delegate;
        }
        @Override
        public HttpEntity getEntity() {
            // Builds a new GZIPHttpEntity on every call, wrapping whatever entity the delegate
            // holds now, including one stored later through setEntity.
            return new GZIPHttpEntity(delegate.getEntity());
        }
        @Override
        public void addHeader(Header arg0) {
            delegate.addHeader(arg0);
        }
        @Override
        public void addHeader(String arg0, String arg1) {
            delegate.addHeader(arg0, arg1);
        }
        @Override
        public boolean containsHeader(String arg0) {
            return delegate.containsHeader(arg0);
        }
        @Override
        public Header[] getAllHeaders() {
            return delegate.getAllHeaders();
        }
        @Override
        public Header getFirstHeader(String arg0) {
            return delegate.getFirstHeader(arg0);
        }
        @Override
        public Header[] getHeaders(String arg0) {
            return delegate.getHeaders(arg0);
        }
        @Override
        public Header getLastHeader(String arg0) {
            return delegate.getLastHeader(arg0);
        }
        @Override
        public @SuppressWarnings("deprecation")
        HttpParams getParams() {
            return delegate.getParams();
        }
        @Override
        public ProtocolVersion getProtocolVersion() {
            return delegate.getProtocolVersion();
        }
        @Override
        public HeaderIterator headerIterator() {
            return delegate.headerIterator();
        }
        @Override
        public HeaderIterator headerIterator(String arg0) {
            return delegate.headerIterator(arg0);
        }
        @Override
        public void removeHeader(Header arg0) {
            delegate.removeHeader(arg0);
        }
        @Override
        public void removeHeaders(String arg0) {
            delegate.removeHeaders(arg0);
        }
        @Override
        public void setHeader(Header arg0) {
            delegate.setHeader(arg0);
        }
        @Override
        public void setHeader(String arg0, String arg1) {
            delegate.setHeader(arg0, arg1);
        }
        @Override
        public void setHeaders(Header[] arg0) {
            delegate.setHeaders(arg0);
        }
        @Override
        public @SuppressWarnings("deprecation")
        void setParams(HttpParams arg0) {
            delegate.setParams(arg0);
        }
        @Override
        public Locale getLocale() {
            return delegate.getLocale();
        }
        @Override
        public StatusLine getStatusLine() {
            return delegate.getStatusLine();
        }
        @Override
        public void setEntity(HttpEntity arg0) {
            // Stores the entity on the delegate without wrapping it, but getEntity will still
            // return it wrapped for decompression.
            delegate.setEntity(arg0);
        }
        @Override
        public void setLocale(Locale arg0) {
            delegate.setLocale(arg0);
        }
        @Override
        public void setReasonPhrase(String arg0) {
            delegate.setReasonPhrase(arg0);
        }
        @Override
        public void setStatusCode(int arg0) {
            delegate.setStatusCode(arg0);
        }
        @Override
        public void setStatusLine(StatusLine arg0) {
            // Status changes go to the wrapped response, so the caller and the wrapper always see
            // the same status line.
            delegate.setStatusLine(arg0);
        }
        @Override
        public void setStatusLine(ProtocolVersion arg0, int arg1) {
            delegate.setStatusLine(arg0, arg1);
        }
        @Override
        public void setStatusLine(ProtocolVersion arg0, int arg1, String arg2) {
            delegate.setStatusLine(arg0, arg1, arg2);
        }
    }
}
