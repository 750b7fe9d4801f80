/*
 * Models the token header, with type "JWT" and HS256 as defaults, read from and written to JSON
 * through the shared token Gson under the keys "typ" and "alg". fromEncodedJson first
 * Base64-decodes a header segment with the given codec, then parses it. The getters expose the
 * algorithm's short, hash and Mac names.
 */
package com.garnevo.skewer.token;

import com.google.gson.annotations.SerializedName;
import com.garnevo.skewer.json.XflagGson;

public class XflagTokenHeader {
    private final static SignatureAlgorithm defaultAlgorithm = SignatureAlgorithm.HS256;

    @SerializedName(value = "typ")
    private String type = "JWT";

    @SerializedName(value = "alg")
    private SignatureAlgorithm algorithm = defaultAlgorithm;

    public static XflagTokenHeader getDefault() {
        return new XflagTokenHeader();
    }

    public static XflagTokenHeader fromEncodedJson(TextCodec codec, String encodedJson) {
        return fromJson(codec.decodeToString(encodedJson));
    }

    public static XflagTokenHeader fromJson(String json) {
        return XflagGson.TOKEN_GSON.fromJson(json, XflagTokenHeader.class);
    }

    public String getType() {
        return type;
    }

    public SignatureAlgorithm getAlgorithm() {
        return algorithm;
    }
    
    /**
     * Returns the short name such as "HS256", while getAlgorithmLongName returns the Mac name such
     * as "HmacSHA256".
     */
    public String getAlgorithmName() {
        return algorithm.getShortName();
    }

    public String getHashAlgorithm() {
        return algorithm.getHashAlgorithmName();
    }

    public String getAlgorithmLongName() {
        return algorithm.getName();
    }

    public String toJson() {
        return XflagGson.TOKEN_GSON.toJson(this);
    }
}
