package com.garnevo.skewer.net;

import okhttp3.HttpUrl;

import okio.ByteString;

public class RequestHashGenerator {

    private static final String TAG = "RequestHashGenerator";

    /**
     * Hash input is clientId, "&", url.encodedPath(), then "?" and url.encodedQuery() only when
     * that is non-null. A null clientId is appended as "null".
     */
    public String generate(String clientId, HttpUrl url) {
        StringBuilder requestHashBuilder = new StringBuilder();
        requestHashBuilder.append(clientId).append("&");
        requestHashBuilder.append(url.encodedPath());
        String query = url.encodedQuery();
        if (query != null) {
            requestHashBuilder.append("?").append(query);
        }
        return ByteString.of(requestHashBuilder.toString().getBytes()).sha256().hex();
    }
}
