/*
 * Exercises the XflagAccountProvider singleton. init creates the instance that getInstance
 * returns, and term clears it. getAccount with no kept account starts a login activity for result,
 * and handleLoginActivityResult delivers the outcome to the AuthenticatorCallback, which here
 * records each call as a string. An account obtained through a login result is kept past term and
 * a new init, so a later getAccount succeeds without starting anything.
 */
package com.garnevo.skewer.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.garnevo.account.shared.ObfuscatedSigner;
import com.garnevo.platform.PlatformServer;
import com.garnevo.skewer.XflagEnvironment;
import com.garnevo.skewer.account.internal.LoginActivity;
import com.garnevo.skewer.token.XflagTokenException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** XflagAccountProvider as other callers use it: its init overloads, getAccount and login results. */
@RunWith(RobolectricTestRunner.class)
public class XflagAccountProviderTest {
    /**
     * The same key signs tokens on the PlatformServer and verifies them on the client side, so
     * both sides must share it.
     */
    private static final byte[] KEY = "app-token-of-the-game-0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * Records callback calls in order, so one list assertion checks both which outcomes happened
     * and their order.
     */
    private final List<String> calls = new ArrayList<>();
    private final XflagAccountProvider.AuthenticatorCallback recorder = new XflagAccountProvider.AuthenticatorCallback() {
        @Override
        public void onSuccess(XflagAccount account) {
            calls.add("success " + account.getUserId());
        }

        @Override
        public void onCancel() {
            calls.add("cancel");
        }

        @Override
        public void onFail(XflagTokenException e) {
            calls.add("fail " + e.getCode());
        }
    };

    /**
     * Running term both before and after every test means no provider instance carries over from
     * another test.
     */
    @Before
    @After
    public void term() {
        XflagAccountProvider.term();
    }

    @Test
    public void initOverloadsAndGetAccountWithAndWithoutAKeptAccount() throws Exception {
        XflagAccountProvider.init(app, new XflagEnvironment("client-1", KEY));
        XflagAccountProvider provider = XflagAccountProvider.getInstance();
        // No account is kept yet, so this starts the login activity for result with request code
        // 5. With the two-argument init, the redirect scheme is the app's package name.
        provider.getAccount(activity, 5, recorder);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.garnevo.dreamcompany", login.getStringExtra("redirectScheme"));
        assertEquals("client-1", login.getStringExtra("clientId"));
        String account;
        // try-with-resources closes the server once the token is issued. The token is verified
        // with the same key and turned into JSON, the form a login result carries under
        // KEY_AUTH_STATE.
        try (PlatformServer server = new PlatformServer(KEY)) {
            account = XflagAccount.fromToken(server.idToken("client-1", "user-1", "a@example.test"), new ObfuscatedSigner(KEY)).toJson();
        }
        // Request code 5 matches the pending getAccount, so the call returns true and records the
        // first success.
        assertTrue(provider.handleLoginActivityResult(activity, 5, Activity.RESULT_OK,
                new Intent().putExtra(LoginActivity.KEY_AUTH_STATE, account)));
        XflagAccountProvider.term();
        // This overload is given another scheme, yet it still finds the account kept before term.
        XflagAccountProvider.init(app, "other.scheme", new XflagAccountProvider.ClientInfo("client-1", KEY), true);
        assertEquals("a@example.test", XflagAccountProvider.getInstance().getLogindAccount().getLoginEmail());
        XflagAccountProvider.getInstance().getAccount(activity, 6, recorder);
        // With a kept account, getAccount starts nothing and calls onSuccess straight away, which
        // is the second success.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("success user-1", "success user-1"), calls);
    }

    @Test
    public void loginResultsMapToTheCallback() {
        XflagAccountProvider.init(app, new XflagAccountProvider.ClientInfo("client-1", KEY), false);
        XflagAccountProvider provider = XflagAccountProvider.getInstance();
        provider.login(activity, 7, recorder);
        // Request code 8 matches no pending login, so the result is refused and the callback is
        // not called.
        assertFalse(provider.handleLoginActivityResult(activity, 8, Activity.RESULT_OK, new Intent()));
        // RESULT_OK without KEY_AUTH_STATE counts as failure 125.
        assertTrue(provider.handleLoginActivityResult(activity, 7, Activity.RESULT_OK, new Intent()));
        provider.login(activity, 7, recorder);
        provider.handleLoginActivityResult(activity, 7, Activity.RESULT_CANCELED, null);
        provider.login(activity, 7, recorder);
        // On RESULT_FAIL the error code from the intent, 103, is passed through unchanged.
        provider.handleLoginActivityResult(activity, 7, LoginActivity.RESULT_FAIL,
                new Intent().putExtra(LoginActivity.KEY_ERROR_CODE, 103));
        assertEquals(Arrays.asList("fail 125", "cancel", "fail 103"), calls);
        // None of these results kept an account.
        assertNull(provider.getLogindAccount());
    }
}
