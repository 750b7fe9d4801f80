/*
 * Runs an OAuth authorization-code login in a Chrome Custom Tab using AppAuth, then exchanges the
 * code for tokens over OkHttp. login builds the provider configuration and, through its callback,
 * startAuthorization saves the request to AccountPreferences and opens the tab. The authorization
 * response comes back to the caller, which passes it to exchangeToken. exchangeToken authenticates
 * with a signed JWT client assertion, turns the returned ID token into an XflagAccount and reports
 * through XflagTokenProvider.Callback. close releases the AppAuth service; a Builder collects the
 * context, client info, redirect scheme, HTTP client and toolbar color.
 */
package com.garnevo.skewer.account.internal;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.support.customtabs.CustomTabsIntent;
import android.util.Log;

import com.garnevo.account.shared.ObfuscatedSigner;
import com.garnevo.account.shared.jwt.JwtBuilder;
import com.garnevo.skewer.account.R;
import com.garnevo.skewer.account.XflagAccount;
import com.garnevo.skewer.account.XflagAccountProvider;
import com.garnevo.skewer.account.internal.jwt.ExchangeTokenResponse;
import com.garnevo.skewer.locale.LocaleCompat;
import com.garnevo.skewer.token.TokenSigner;
import com.garnevo.skewer.token.XflagTokenException;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.BrowserSupport;
import net.openid.appauth.TokenRequest;

public class ChromeTokenProvider implements XflagTokenProvider, Closeable {

    private final static String TAG = ChromeTokenProvider.class.getSimpleName();

    private final int toolbarColor;
    private final TokenSigner signer;
    private final OkHttpClient httpClient;
    private final String redirectUri;

    private final AuthorizationService authService;
    private final BrowserSupport browserSupport;
    private final Context context;

    private IdentityProvider identityProvider;

    ChromeTokenProvider(Builder builder) {
        this.httpClient     = builder.httpClient;
        // Appends a fixed path to the configured scheme; for example, scheme "myapp" gives
        // "myapp:/oauth2redirect".
        this.redirectUri    = builder.redirectUriScheme + ":/oauth2redirect";
        this.toolbarColor   = builder.toolbarColor;
        this.authService    = builder.authService;
        this.browserSupport = builder.browserSupport;
        this.context        = builder.context;
        // The constructor dereferences clientInfo here, so setClientInfo must be called before
        // build. The same signer later signs the client assertion and is passed to
        // XflagAccount.fromToken.
        this.signer         = new ObfuscatedSigner(builder.clientInfo.getSigningKey());

        // The provider gets the environment endpoints and the "openid" scope from its Builder;
        // only the client ID and redirect URI are set here.
        this.identityProvider = new IdentityProvider.Builder()
                .setClientId(builder.clientInfo.getClientId())
                .setRedirectUri(redirectUri).build();
    }

    public void login()  {
        AuthorizationServiceConfiguration.RetrieveConfigurationCallback callback =
                new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                    @Override
                    public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException ex) {
                        // On error, the failure is only logged and no callback reaches the caller.
                        // IdentityProvider.retrieveConfig always passes a null exception, so
                        // startAuthorization runs synchronously inside login.
                        if (ex != null) {
                            Log.e(TAG, "google authorization error", ex);
                            return;
                        }
                        startAuthorization(serviceConfiguration, identityProvider);
                    }
                };

        identityProvider.retrieveConfig(callback);
    }

    private void startAuthorization(AuthorizationServiceConfiguration serviceConfig, IdentityProvider identityProvider) {

        Map<String,String> extraParams = new HashMap<>();
        Locale locale = XflagAccountProvider.getInstance().getLocale();
        // The "hl" extra parameter sends the account provider's locale to the authorization
        // endpoint as a language tag.
        extraParams.put("hl", LocaleCompat.toLanguageTag(locale));

        // AppAuth's builder fills in a random state and a PKCE code verifier. The state becomes
        // the storage key for the saved request, and the verifier is later read back from the
        // response for the client assertion.
        AuthorizationRequest authRequest = new AuthorizationRequest.Builder(
                serviceConfig,
                identityProvider.getClientId(),
                "code",
                identityProvider.getRedirectUri())
                .setScope(identityProvider.getScope())
                .setAdditionalParameters(extraParams)
                .build();

        Log.d(TAG, "Making auth request to " + serviceConfig.authorizationEndpoint);
        Log.d(TAG, "auth url :" + authRequest.toUri().toString());

        CustomTabsIntent oauthTabIntent = authService.createCustomTabsIntentBuilder()
                .setToolbarColor(toolbarColor).build();
        browserSupport.applyBrowserPackage(oauthTabIntent);
        // The request is persisted before the tab opens, so it is stored under its state while the
        // browser is in front.
        new AccountPreferences(context).saveAuthorizationRequest(authRequest);
        oauthTabIntent.launchUrl(context, authRequest.toUri());
    }

    private TokenRequest createTokenRequest(AuthorizationResponse resp) {
         Map<String, String> additionalParameters = new HashMap<>();

         // The client assertion JWT is built from the original request's code verifier, the client
         // ID and the signer.
         String jwt = JwtBuilder.createTokenRequestJwt(resp.request.codeVerifier, identityProvider.getClientId(), signer);
         additionalParameters.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
         additionalParameters.put("client_assertion", jwt);

        // AppAuth derives the token request, with the code and redirect URI, from the response;
        // only the assertion parameters are added here.
        return resp.createTokenExchangeRequest(additionalParameters);
    }

    public void exchangeToken(final AuthorizationResponse resp, final XflagTokenProvider.Callback callback) {
        TokenRequest tokenRequest = createTokenRequest(resp);
        // The parameters are copied into a form body so that the exchange goes through the
        // injected OkHttp client instead of AppAuth's service; setHttpClient must have been
        // called, or newCall fails on null.
        Map<String, String> data = tokenRequest.getRequestParameters();

        FormBody.Builder builder = new FormBody.Builder();
        for (String key : data.keySet()) {
            builder.add(key, data.get(key));
        }

        Request request = new Request.Builder()
                .post(builder.build())
                .url(identityProvider.getTokenEndpoint().toString())
                .build();
        // enqueue returns at once; the callbacks below run on an OkHttp worker thread, not the
        // calling thread.
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {

                @Override
                public void onFailure(final Call call, final IOException e) {
                    // A transport failure such as a timeout or no connection is reported with code
                    // 2 and the IOException as cause.
                    callback.onFail(new XflagTokenException(2, e));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        // Server errors keep the raw body text under code 103; for example, 503
                        // gives 103, while 400 or 401 is parsed by fromErrorResponse.
                        if (response.code() >= 500) {
                            callback.onFail(new XflagTokenException(
                                    103,
                                    response.body().string()));
                        } else {
                            callback.onFail(XflagTokenException.fromErrorResponse(response.body()));
                        }
                        return;
                    }

                    // The finally block closes the response even when parsing or the success
                    // callback throws.
                    try {
                        String res = response.body().string();
                        final String TAG ="ChromeTokenProvider";
                        Log.v(TAG, "token response received");
                        try {
                            ExchangeTokenResponse result = ExchangeTokenResponse.fromJson(res);
                            callback.onSuccess(XflagAccount.fromToken(result.getIdToken(), signer));
                        } catch (XflagTokenException e) {
                            callback.onFail(e);
                        }
                    } finally {
                        response.close();
                    }
                }
            });
    }

    @Override
    public void close() {
        // LoginActivity calls this from onDestroy; the provider should not start another login
        // afterwards.
        authService.dispose();
    }

    /**
     * LoginActivity uses this to build a view intent for opening a URL in an external browser.
     */
    public BrowserSupport getBrowserSupport() {
        return browserSupport;
    }

    public static class Builder {

        private XflagAccountProvider.ClientInfo clientInfo;
        private int toolbarColor;

        private final AuthorizationService authService;
        private final BrowserSupport browserSupport;
        private final Context context;

        private String redirectUriScheme;
        private OkHttpClient httpClient;


        /**
         * The constructor looks up a browser package, creates the AppAuth service and takes a
         * default toolbar color from resources, which setToolbarColor can override.
         */
        public Builder(Context context) throws XflagTokenException {
        browserSupport    = new BrowserSupport(context);
        browserSupport.findBrowserPackage();

            this.authService = new AuthorizationService(context);
            this.context = context;
            this.toolbarColor = context.getResources().getColor(R.color.colorChromeToolbar);
        }

        public ChromeTokenProvider build() {
            return new ChromeTokenProvider(this);
        }

        public Builder setHttpClient(OkHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public Builder setClientInfo(XflagAccountProvider.ClientInfo clientInfo) {
            this.clientInfo = clientInfo;
            return this;
        }

        public Builder setRedirectUriScheme(String redirectUriScheme) {
            this.redirectUriScheme = redirectUriScheme;
            return this;
        }

        /**
         * Customize the toolbar color of Chrome Custom Tabs
         *
         * @param color color value
         */
        public Builder setToolbarColor(int color) {
            this.toolbarColor = color;
            return this;
        }
    }




}
