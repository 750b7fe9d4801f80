/*
 * Holds the process-wide account state in a single provider created by init. The provider keeps
 * the application context, client info, redirect scheme, an HTTP client and the logged-in account
 * loaded from AccountPreferences. Login is an activity round trip: login or getAccount stores the
 * callback and request code and starts LoginActivity for a result. The host activity must pass its
 * results to handleLoginActivityResult, which parses the returned account, saves it and reports
 * success, cancel or failure. Only one login may be pending at a time, and getInstance fails until
 * init has run.
 */
package com.garnevo.skewer.account;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.util.Log;

import com.garnevo.skewer.XflagEnvironment;
import com.garnevo.skewer.account.internal.AccountPreferences;
import com.garnevo.skewer.account.internal.LoginActivity;
import com.garnevo.skewer.annotation.InitializeMethod;
import com.garnevo.skewer.net.HttpClientProvider;
import com.garnevo.skewer.token.XflagTokenException;

import java.util.Locale;

@Keep
public class XflagAccountProvider {
    private static final String TAG = XflagAccountProvider.class.getSimpleName();
    private static XflagAccountProvider provider;
    private static int reqCode;

    private final String redirectScheme;
    private final Context context;
    private final OkHttpClient okHttpClient;
    private final ClientInfo clientInfo;
    /**
     * Request code of the latest login flow; handleLoginActivityResult ignores results that carry
     * any other code.
     */
    private int authenticatorRequestCode = -1;
    /**
     * Non-null while a login is pending; startLoginFlow refuses a second flow until a result
     * clears it.
     */
    private AuthenticatorCallback authenticatorCallback;
    AccountPreferences accountPreferences;
    private XflagAccount xflagAccount;
    private Locale locale;

    /* package */ XflagAccountProvider(Context context, String redirectScheme, ClientInfo clientInfo, boolean debug) {
        // Only the application context is kept, so the provider does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.clientInfo = clientInfo;
        this.accountPreferences = new AccountPreferences(context);
        this.redirectScheme = redirectScheme;

        // Starts from the shared client's builder, so its settings carry over; in debug mode it
        // also logs full request and response bodies.
        final OkHttpClient.Builder baseClient = HttpClientProvider.getSharedHttpClient().newBuilder();
        if (debug) {
            HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
            logger.setLevel(HttpLoggingInterceptor.Level.BODY);
            baseClient.addInterceptor(logger);
        }
        this.okHttpClient = baseClient.build();
    }

    public static XflagAccountProvider getInstance() {
        if (provider == null) {
            throw new IllegalStateException("XflagAccountProvider is not initialize");
        }
        return provider;
    }

    @InitializeMethod
    public static void init(Application application, XflagEnvironment environment) {
        init(application, new ClientInfo(environment.getClientId(), environment.getSigningKey()), environment.isDebug());
    }

    public static void init(Context context, ClientInfo clientInfo, boolean debug) {
        // The redirect scheme comes from the xflag_account_scheme string resource.
        String scheme = context.getString(R.string.xflag_account_scheme);
        init(context, scheme, clientInfo, debug);
    }

    public static void init(Context context, ClientInfo clientInfo) {
        String scheme = context.getString(R.string.xflag_account_scheme);
        init(context, scheme, clientInfo, false);
    }

    public static void init(Context context, String scheme, ClientInfo clientInfo, boolean debug) {
        // Only the first call creates the provider; later calls keep it, ignore their arguments
        // and just reload the stored account.
        if (provider == null) {
            provider = new XflagAccountProvider(context, scheme, clientInfo, debug);
        }

        provider.fetchAccount();
    }

    /* package */ static void setInstance(XflagAccountProvider xflagAccountProvider) {
        XflagAccountProvider.provider = xflagAccountProvider;
    }

    /* package */ static void term() {
        // After term, getInstance throws again until init runs.
        provider = null;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    /* package */ void fetchAccount() {
        // With no stored token, the in-memory account is left as it was, not cleared.
        if (accountPreferences.hasXflagAuthToken()) {
            this.xflagAccount = accountPreferences.getXflagAccount();
        }
    }

    public XflagAccount getLogindAccount() {
        return xflagAccount;
    }

    public void login(Activity activity, int requestCode, AuthenticatorCallback authenticatorCallback) {
        startLoginFlow(activity, requestCode, new CallbackWrapper(authenticatorCallback));
    }

    public void logout() {
        revokeAccount();
    }

    /* package */ void revokeAccount() {
        // Clears both the cached account and the stored token, so fetchAccount will not bring it
        // back.
        xflagAccount = null;
        accountPreferences.deleteXflagAuthToken();
    }

    /* package */ void saveAccount(XflagAccount account) {
        accountPreferences.saveXflagAccount(account);
        this.xflagAccount = account;
    }

    public OkHttpClient getHttpClient() {
        return okHttpClient;
    }

    public boolean handleLoginActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Returns false for results with other request codes so the host can handle them itself.
        if (authenticatorRequestCode != requestCode) {
            return false;
        }

        Log.v(TAG, "result code:" + resultCode);

        // The pending callback is cleared before it is called, so a new login may start from
        // inside the callback.
        AuthenticatorCallback callback = this.authenticatorCallback;
        this.authenticatorCallback = null;
        if (resultCode == Activity.RESULT_OK) {
            // A successful result needs an authState extra holding the account JSON; without it
            // the flow fails with code 125.
            if (data.hasExtra("authState")) {
                xflagAccount = XflagAccount.fromJson(data.getStringExtra("authState"));
                saveAccount(xflagAccount);
                if (callback != null) {
                    callback.onSuccess(xflagAccount);
                }
            } else {
                if (callback != null) {
                    callback.onFail(new XflagTokenException(125, "response null"));
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (callback != null) {
                callback.onCancel();
            }
        } else {
            if (callback != null) {
                // Other result codes fail with the error_code extra, or 1 when it is absent,
                // together with the error_message extra.
                int errorCode = data.getIntExtra("error_code", 1);
                String errorMessage = data.getStringExtra("error_message");
                callback.onFail(new XflagTokenException(errorCode, errorMessage));
            }
        }

        return true;
    }

    public void getAccount(Activity activity, int requestCode, AuthenticatorCallback callback) {
        AuthenticatorCallback wrapper = new CallbackWrapper(callback);
        // A stored token answers at once with the stored account and no login screen; otherwise
        // the login flow runs.
        if (accountPreferences.hasXflagAuthToken()) {
            wrapper.onSuccess(accountPreferences.getXflagAccount());
        } else {
            startLoginFlow(activity, requestCode, wrapper);
        }
    }

    private void startLoginFlow(Activity activity, int requestCode, AuthenticatorCallback callback) {
        // Starting a second flow while one is pending fails at once with code 124, and the pending
        // flow's callback and request code stay in place.
        if (authenticatorCallback != null) {
            callback.onFail(new XflagTokenException(124, "do not call login() concurrently"));
            return;
        }
        authenticatorCallback = callback;
        authenticatorRequestCode = requestCode;
        Intent intent = LoginActivity.createLoginIntent(activity, clientInfo.getClientId(), redirectScheme);
        activity.startActivityForResult(intent, requestCode);
    }

    public Locale getLocale() {
        // Falls back to the device default until setLocale gives a non-null locale; setting null
        // brings the fallback back.
        if (this.locale == null) {
            return Locale.getDefault();
        } else {
            return this.locale;
        }
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /** @deprecated this always returns false */
    @Deprecated
    public boolean hasAccountApp() {
        return false;
    }

    public interface AuthenticatorCallback {
        void onSuccess(XflagAccount account);

        void onCancel();

        void onFail(XflagTokenException e);
    }

    /**
     * Pair of final client id and signing key fields; startLoginFlow passes the client id to
     * LoginActivity.
     */
    public static class ClientInfo {
        private final String clientId;
        private final byte[] signingKey;

        public ClientInfo(String clientId, byte[] signingKey) {
            this.clientId = clientId;
            this.signingKey = signingKey;
        }

        public String getClientId() {
            return clientId;
        }

        public byte[] getSigningKey() {
            return signingKey;
        }
    }

    /**
     * An inner class, so onSuccess can update the provider's cached account before notifying the
     * caller; a null delegate is allowed and simply receives nothing.
     */
    private class CallbackWrapper implements AuthenticatorCallback {
        private final AuthenticatorCallback delegate;

        public CallbackWrapper(AuthenticatorCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onSuccess(XflagAccount account) {
            xflagAccount = account;
            if (delegate != null) {
                delegate.onSuccess(account);
            }
        }

        @Override
        public void onCancel() {
            if (delegate != null) {
                delegate.onCancel();
            }
        }

        @Override
        public void onFail(XflagTokenException e) {
            if (delegate != null) {
                delegate.onFail(e);
            }
        }
    }
}
