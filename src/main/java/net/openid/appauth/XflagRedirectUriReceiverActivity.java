/*
 * Receives the OAuth authorization redirect and matches it to the request saved under its state
 * parameter. It then stores either the parsed response or an error before handing off to
 * LoginActivity. The saved request is deleted as soon as it is looked up, so a repeated redirect
 * with the same state finds nothing and is dropped.
 */
package net.openid.appauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garnevo.skewer.account.internal.AccountPreferences;
import com.garnevo.skewer.account.internal.LoginActivity;

import java.util.Set;

import net.openid.appauth.internal.Logger;
import net.openid.appauth.internal.UriUtil;

public class XflagRedirectUriReceiverActivity extends Activity {

    /**
     * The time source given to the response builder when it parses the redirect.
     */
    private Clock clock =
            SystemClock.INSTANCE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent responseIntent = getIntent();
        Uri response = responseIntent.getData();

        if (response == null || !response.isHierarchical()) {
            // cannot handle this URI scheme, ignore it.
            finish();
            return;
        }

        String state = response.getQueryParameter("state");
        AccountPreferences preferences = new AccountPreferences(this);
        AuthorizationRequest request = preferences.getAuthorizationRequest(state);

        // Deleting before the null check removes the stored entry whether or not a request was
        // read from it.
        preferences.deleteJsonRequest(state);

        if (request == null) {
            Logger.warn("Response received for unknown request with state %s", state);
            finish();
            return;
        }

        Set<String> parameters = response.getQueryParameterNames();
        Intent authIntent = new Intent();
        if (parameters.contains("error")) {
            AuthorizationException ex = AuthorizationException.fromOAuthTemplate(
                    AuthorizationException.AuthorizationRequestErrors.byString(
                            response.getQueryParameter("error")),
                    response.getQueryParameter("error"),
                    response.getQueryParameter("error_description"),
                    UriUtil.parseUriIfAvailable(response.getQueryParameter("error_uri")));
            // The error travels as extras on authIntent, along with any url query parameter. The
            // success branch instead saves the response and leaves authIntent with no extras.
            authIntent = ex.toIntent();
            addUrlExtra(authIntent, response);
        } else {
            AuthorizationResponse.Builder builder =
                    new AuthorizationResponse.Builder(request);
            AuthorizationResponse resp = builder.fromUri(response, clock).build();
            preferences.saveAuthorizationResponse(resp);
        }

        Logger.verbose("Forwarding redirect");

        // This runs after either branch, so it is also set when the redirect carried an error.
        preferences.setAuthorized(true);

        Intent loginIntent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running LoginActivity and delivers these extras to it
        // rather than stacking a new copy.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        loginIntent.putExtras(authIntent);
        this.startActivity(loginIntent);

        finish();
    }

    public void addUrlExtra(Intent intent, Uri uri) {
        String url = uri.getQueryParameter("url");
        if (url != null && !url.isEmpty()) {
            intent.putExtra("url", url);
        }
    }
}
