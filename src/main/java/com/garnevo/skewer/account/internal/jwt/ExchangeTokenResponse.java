/*
 * Holds the token type and ID token from a JSON response, parsed through the shared token Gson
 * instance and exposed read-only through getters.
 */
package com.garnevo.skewer.account.internal.jwt;

import com.garnevo.skewer.json.XflagGson;

public class ExchangeTokenResponse {
    String tokenType;
    String idToken;

    public static ExchangeTokenResponse fromJson(String responseJson) {
        return XflagGson.TOKEN_GSON.fromJson(responseJson, ExchangeTokenResponse.class);
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getIdToken() {
        return idToken;
    }
}
