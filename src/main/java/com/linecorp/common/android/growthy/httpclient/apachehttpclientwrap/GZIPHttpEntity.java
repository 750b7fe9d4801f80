/*
 * Entity wrapper whose getContent decompresses the wrapped entity's gzip content. Every other
 * call, including writeTo, goes to the wrapped entity unchanged, so the content length and
 * encoding still describe the compressed bytes.
 */
package com.linecorp.common.android.growthy.httpclient.apachehttpclientwrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class GZIPHttpEntity implements HttpEntity {

    private HttpEntity wrapped;

    public GZIPHttpEntity(HttpEntity wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public InputStream getContent() throws IOException {
        // Each call opens a new GZIPInputStream over the wrapped content; its constructor reads
        // the gzip header, so data that is not gzip throws IOException here.
        return new GZIPInputStream(wrapped.getContent());
    }

    @Override
    public void consumeContent() throws IOException {
        wrapped.consumeContent();
    }

    @Override
    public Header getContentEncoding() {
        return wrapped.getContentEncoding();
    }

    @Override
    public long getContentLength() {
        return wrapped.getContentLength();
    }

    @Override
    public Header getContentType() {
        return wrapped.getContentType();
    }

    @Override
    public boolean isChunked() {
        return wrapped.isChunked();
    }

    @Override
    public boolean isRepeatable() {
        return wrapped.isRepeatable();
    }

    @Override
    public boolean isStreaming() {
        return wrapped.isStreaming();
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Writes the raw, still-compressed bytes, unlike getContent.
        wrapped.writeTo(outstream);
    }
}
