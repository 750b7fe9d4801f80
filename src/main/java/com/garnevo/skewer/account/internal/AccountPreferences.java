/*
 * Keeps account and login state in the private SharedPreferences file "xflag.account". It stores
 * the account JSON under "account_token", a one-shot "auth_flag", pending authorization requests
 * keyed by their state, and one authorization response. Writes use asynchronous apply, while
 * removals use synchronous commit. Saving an account also drops the stored response, so a later
 * getAuthorizationResponse returns null until a new one is saved.
 */
package com.garnevo.skewer.account.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garnevo.skewer.account.XflagAccount;

import java.util.Iterator;
import java.util.Map;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.json.JSONException;

public class AccountPreferences {
    private SharedPreferences prefs;

    public AccountPreferences(Context context) {
        prefs = context.getSharedPreferences("xflag.account", Context.MODE_PRIVATE);
    }

    public String getXflagAuthToken() {
        // Returns null when the key was never written or was removed by deleteXflagAuthToken.
        return prefs.getString("account_token", null);
    }

    public boolean hasXflagAuthToken() {
        return prefs.contains("account_token");
    }

    /**
     * The value may be a raw string or, through saveXflagAccount, the account's JSON. Both share
     * the one key, so each write replaces the other.
     */
    public void putXflagAuthToken(String token) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("account_token", token);
        prefsEdit.apply();
    }

    @SuppressLint("CommitPrefEdits")
    public void deleteXflagAuthToken() {
        // Skips opening an editor and committing when there is nothing to remove; expireAuthorized
        // and the request and response deletes follow the same pattern.
        if (hasXflagAuthToken()) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.remove("account_token");
            prefsEdit.commit();
        }
    }

    /**
     * The response is removed together with the save, so a response that has already been
     * exchanged is not handed back by getAuthorizationResponse.
     */
    public void saveXflagAccount(XflagAccount account) {
        putXflagAuthToken(account.toJson());
        deleteJsonResponse();
    }

    public XflagAccount getXflagAccount() {
        // A missing key gives null without parsing; a present but malformed value is passed to
        // fromJson as is.
        if (!hasXflagAuthToken()) return null;
        return XflagAccount.fromJson(getXflagAuthToken());
    }

    public void setAuthorized(boolean flag) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("auth_flag", flag);
        prefsEdit.apply();
    }

    public boolean isAuthorized() {
        // Defaults to false both when the flag was never set and after expireAuthorized removed
        // it.
        return prefs.getBoolean("auth_flag", false);
    }

    public void expireAuthorized() {
        if (prefs.contains("auth_flag")) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.remove("auth_flag");
            prefsEdit.commit();
        }
    }

    private void storeJsonRequest(String json, String state) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        // Each request gets its own key from its state; for example, state "abc" is stored under
        // "json_request_abc", so requests with different states do not overwrite each other.
        prefsEdit.putString("json_request_" + state, json);
        prefsEdit.apply();
    }
    public void saveAuthorizationRequest(AuthorizationRequest authorizationRequest) {
        storeJsonRequest(authorizationRequest.jsonSerializeString(), authorizationRequest.state);
    }

    private String loadJsonRequest(String state) {
        return prefs.getString("json_request_" + state, null);
    }

    public AuthorizationRequest getAuthorizationRequest(String state) {
        String json = loadJsonRequest(state);
        // A missing or empty entry and a JSON parse failure both come back as null, so callers
        // cannot tell them apart.
        if (TextUtils.isEmpty(json)) return null;
        try {
            return AuthorizationRequest.jsonDeserialize(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public void deleteJsonRequest(String state) {
        if (loadJsonRequest(state) != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.remove("json_request_" + state);
            prefsEdit.commit();
        }
    }

    /**
     * Removes every key with the request prefix, whatever its state, in one editor and one commit;
     * the token, flag and response keys are left alone.
     */
    public void clearAllEntryAuthorizationRequests() {
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, ?> entries = prefs.getAll();
        Iterator<String> keys = entries.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.startsWith("json_request_")) {
                editor.remove(key);
            }
        }
        editor.commit();

    }

    private void storeJsonResponse(String json) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        // There is a single response slot, so saving a new response replaces any earlier one.
        prefsEdit.putString("json_response", json);
        prefsEdit.apply();
    }

    public void saveAuthorizationResponse(AuthorizationResponse authorizationResponse) {
        storeJsonResponse(authorizationResponse.jsonSerializeString());
    }

    private String loadJsonResponse() {
        return prefs.getString("json_response", null);
    }

    public AuthorizationResponse getAuthorizationResponse() {
        // Reads the same key as loadJsonResponse, and like it yields null when nothing is stored.
        String json = prefs.getString("json_response", null);
        if (TextUtils.isEmpty(json)) return null;
        try {
            return AuthorizationResponse.jsonDeserialize(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public void deleteJsonResponse() {
        if (loadJsonResponse() != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.remove("json_response");
            prefsEdit.commit();
        }
    }

}
