/*
 * Describes the OpenID provider used for login: authorization and token endpoints from
 * Environment, client ID, redirect URI and a space-joined scope string. retrieveConfig builds the
 * AppAuth configuration from these stored endpoints, with no network discovery. It calls the
 * callback synchronously, with a null exception, before returning. Instances are made only through
 * the nested Builder, which always starts with the "openid" scope.
 */
package com.garnevo.skewer.account.internal;

import android.net.Uri;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.garnevo.skewer.net.Environment;

import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.AuthorizationServiceConfiguration;

@Keep
public class IdentityProvider {
    private Uri authEndpoint;
    private Uri tokenEndpoint;
    private Uri registrationEndpoint;
    private String clientId;
    private Uri redirectUri;
    private String scope;

    IdentityProvider(Builder builder) {
        this.authEndpoint         = builder.authEndpoint;
        this.tokenEndpoint        = builder.tokenEndpoint;
        this.registrationEndpoint = builder.registrationEndpoint;
        this.clientId             = builder.clientId;
        this.redirectUri          = builder.redirectUri;
        // For example, scopes ["openid", "profile"] become "openid profile". The list is never
        // null because the Builder constructor adds "openid", and duplicates are joined as they
        // are.
        this.scope                = TextUtils.join(" ", builder.scopes);
    }

    public Uri getAuthEndpoint() {
        return authEndpoint;
    }

    public Uri getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getClientId() {
        return clientId;
    }

    public Uri getRedirectUri() {
        return redirectUri;
    }

    public String getScope() {
        return scope;
    }

    public void retrieveConfig(AuthorizationServiceConfiguration.RetrieveConfigurationCallback callback) {
        // The registration endpoint is passed through as the builder left it; the config is built
        // locally and delivered before this method returns.
        AuthorizationServiceConfiguration config =
                new AuthorizationServiceConfiguration(authEndpoint, tokenEndpoint, registrationEndpoint);
        callback.onFetchConfigurationCompleted(config, null);
    }

    /**
     * Builder for instances of {@link IdentityProvider}.
     */
    @Keep
    public static class Builder {
        private Uri authEndpoint;
        private Uri tokenEndpoint;
        private Uri registrationEndpoint;
        private String clientId;
        private Uri redirectUri;
        private List<String> scopes;

        public Builder() {
            // Added first, so "openid" always leads the joined scope string.
            addScopes("openid");
            this.authEndpoint = Uri.parse(Environment.getAuthEndpoint());
            this.tokenEndpoint = Uri.parse(Environment.getTokenEndpoint());
        }

        public IdentityProvider build() {
            return new IdentityProvider(this);
        }

        /**
         * Sets the client ID.
         */
        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        /**
         * Sets the redirect URI.
         */
        public Builder setRedirectUri(String redirectUri) {
            this.redirectUri = Uri.parse(redirectUri);
            return this;
        }

        /**
         * Adds a scope; "openid" is always included.
         * Scopes are joined with spaces.
         */
        public Builder addScopes(String scope) {
            this.getScopes().add(scope);
            return this;
        }

        /**
         * Add multiple scopes.
         */
        public Builder addScopes(List<String> scopes) {
            // Appends in order without removing duplicates; for example, adding ["openid"] again
            // yields "openid openid".
            this.getScopes().addAll(scopes);
            return this;
        }

        /**
         * Lazily creates the list under the builder's lock; both addScopes overloads go through
         * here.
         */
        private synchronized List<String> getScopes() {
            if (this.scopes == null) {
                this.scopes = new ArrayList<>();
            }
            return this.scopes;
        }
    }
}
