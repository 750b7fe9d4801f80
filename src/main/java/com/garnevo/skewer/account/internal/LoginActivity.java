/*
 * Drives a login across two passes of onStart and returns the outcome through setResult. The first
 * pass clears old state, opens the browser through ChromeTokenProvider and sets isLoginPhase,
 * which is saved across recreation. On a later pass, the authorized flag and the stored
 * authorization response, both in AccountPreferences, decide the outcome. The activity either
 * exchanges the response for an account, cancels when no flag is set, or fails with an error code.
 * The callback puts the account JSON or the error code and message into the result intent and
 * finishes.
 */
package com.garnevo.skewer.account.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.garnevo.skewer.account.R;
import com.garnevo.skewer.account.XflagAccount;
import com.garnevo.skewer.account.XflagAccountProvider;
import com.garnevo.skewer.token.XflagTokenException;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;

public class LoginActivity extends AppCompatActivity {
    /**
     * -2 is kept apart from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell a
     * failure from a cancel.
     */
    public static final int RESULT_FAIL = -2;
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_ERROR_MESSAGE = "error_message";
    public static final String KEY_AUTH_STATE = "authState";
    public static final String KEY_EXTERNAL_BROWSER_URL = "url";
    public static final String KEY_IS_LOGIN_PHASE = "is_login_phase";

    private static final String TAG = LoginActivity.class.getSimpleName();

    private String redirectScheme;
    private String clientId;
    private XflagAccountProvider accountProvider;
    private ChromeTokenProvider tokenProvider;
    private boolean isLoginPhase;

    /**
     * When called from exchangeToken, these methods run on the OkHttp worker thread rather than
     * the main thread.
     */
    private XflagTokenProvider.Callback callback = new XflagTokenProvider.Callback() {

        @Override
        public void onSuccess(XflagAccount authState) {
            Log.d(TAG, "Token request complete");
            final Intent intent = new Intent();
            intent.putExtra(KEY_AUTH_STATE, authState.toJson());
            setResult(RESULT_OK, intent);
            finish();

        }

        @Override
        public void onFail(XflagTokenException ex) {
            Log.d(TAG, "login failed: ", ex);
            final Intent intent = new Intent();
            intent.putExtra(KEY_ERROR_CODE, ex.getCode());
            intent.putExtra(KEY_ERROR_MESSAGE, ex.getMessage());
            setResult(RESULT_FAIL, intent);
            finish();
        }
    };

    public static Intent createLoginIntent(Context context, String clientId, String redirectScheme) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("redirectScheme", redirectScheme);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the phase after the activity was recreated, so a return from the browser is
        // still handled as the second pass.
        if (savedInstanceState != null) {
            isLoginPhase = savedInstanceState.getBoolean(KEY_IS_LOGIN_PHASE, false);
        }
        final Intent intent = getIntent();
        if (intent != null) {
            redirectScheme = intent.getStringExtra("redirectScheme");
            clientId = intent.getStringExtra("clientId");
        }

        accountProvider = XflagAccountProvider.getInstance();

        try {
            tokenProvider = new ChromeTokenProvider.Builder(this)
                    .setClientInfo(accountProvider.getClientInfo())
                    .setRedirectUriScheme(redirectScheme)
                    .setToolbarColor(getToolbarColor(R.color.colorChromeToolbar))
                    .setHttpClient(accountProvider.getHttpClient())
                    .build();
        } catch (XflagTokenException ex) {
            // tokenProvider stays null on this path; onDestroy checks for that before closing.
            callback.onFail(ex);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets getIntent in onStart read the error and URL extras of
        // the intent that brought the activity back.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final AccountPreferences prefs = new AccountPreferences(LoginActivity.this);

        // In the login phase with no authorized flag set, the activity is visible again without a
        // completed authorization, so pending requests are dropped and the result is
        // RESULT_CANCELED.
        if (isLoginPhase && !prefs.isAuthorized()) {
            prefs.clearAllEntryAuthorizationRequests();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // On a first start, stale requests and the response of a failed exchange are dropped before
        // the browser opens, and the phase is marked so the next onStart handles the return.
        if (!prefs.isAuthorized() && !isLoginPhase) {
            prefs.clearAllEntryAuthorizationRequests();
            prefs.deleteJsonResponse();
            tokenProvider.login();
            isLoginPhase = true;
        } else {
            // The flag is consumed here, so it applies to one return only. This branch also runs
            // on a fresh start when a leftover flag is already set.
            prefs.expireAuthorized();
            AuthorizationResponse resp = prefs.getAuthorizationResponse();
            Intent intent = getIntent();
            if (resp != null) {
                // The exchange is asynchronous; the activity stays open until the callback
                // finishes it.
                tokenProvider.exchangeToken(resp, callback);
            } else {
                AuthorizationException ex = AuthorizationException.fromIntent(intent);
                if (ex != null) {
                    Log.v(TAG, "code response:" + ex.getLocalizedMessage());
                }
                String url = intent.getStringExtra(KEY_EXTERNAL_BROWSER_URL);
                // Both a non-empty URL extra and the "external_browser" error are needed: the URL
                // then opens in a browser with code 106. Any other missing response gives code
                // 125.
                if (url != null && !url.isEmpty() && isExternalBrowserResponse(ex)) {
                    startActivity(tokenProvider.getBrowserSupport().createViewIntent(Uri.parse(url)));
                    callback.onFail(new XflagTokenException(106, ex));
                } else {
                    callback.onFail(new XflagTokenException(125, ex));
                }
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the phase so that onCreate can restore it if the activity is recreated while
        // the browser is in front.
        outState.putBoolean(KEY_IS_LOGIN_PHASE, isLoginPhase);
    }

    @Override
    protected void onDestroy() {
        if (tokenProvider != null) {
            tokenProvider.close();
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish path, including both callback methods, resets the phase.
        isLoginPhase = false;
    }

    private int getToolbarColor(int colorRes) {
        // Context.getColor(int) exists from API 23; older devices use the Resources variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getColor(colorRes);
        } else {
            return getResources().getColor(colorRes);
        }
    }

    private boolean isExternalBrowserResponse(AuthorizationException ex) {
        // A null exception or a null error yields false, so the caller then reports code 125.
        if (ex == null) {
            return false;
        }
        if (ex.error == null) {
            return false;
        }
        // True only when the exception's error value equals "external_browser".
        return ex.error.equals("external_browser");
    }
}
