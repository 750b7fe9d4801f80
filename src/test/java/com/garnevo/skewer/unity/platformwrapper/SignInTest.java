/*
 * Drives the sign-in calls the game makes through XFlagControl inside Robolectric, with a
 * PlatformServer per test answering the auth and token endpoints. Each test clears the static
 * XFlagControl and XflagAccountProvider instances and starts the game activity. The Login helper
 * then walks the activities in the app's own order: LoginStepActivity, then LoginActivity started
 * for its result, then the browser intent, then the redirect back through
 * XflagRedirectUriReceiverActivity. An OkHttp client plays the browser: it sends the sign-in
 * cookie and does not follow redirects, so the redirect can be fed back as an intent. Outcomes are
 * checked as the messages queued on UnityPlayer.
 */
package com.garnevo.skewer.unity.platformwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.garnevo.dc.DcUnityPlayerActivity;
import com.garnevo.platform.PlatformServer;
import com.garnevo.skewer.account.XflagAccountProvider;
import com.garnevo.skewer.account.internal.LoginActivity;
import com.garnevo.skewer.net.Environment;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import net.openid.appauth.XflagRedirectUriReceiverActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/** Sign-in jobs of XFlagControl as Unity calls them, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final byte[] APP_TOKEN = "app-token-of-the-game-0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final String SCHEME = "com.garnevo.dreamcompany";
    private static final String EMAIL = "player@example.test";
    /**
     * USER must equal the user id the server reports for EMAIL; the success message carries it.
     */
    private static final String USER = UUID.nameUUIDFromBytes(EMAIL.getBytes(StandardCharsets.UTF_8)).toString();
    /**
     * A browser component that installBrowser registers, so the login page has an activity to open
     * in.
     */
    private static final ComponentName BROWSER = new ComponentName("org.example.browser", "org.example.browser.Main");

    private PlatformServer server;
    private Activity game;

    @Before
    public void startGame() throws Exception {
        // Cleared first as well, since an earlier test class may have left the static instances
        // set.
        reset();
        UnityPlayer.clearMessages();
        server = new PlatformServer(APP_TOKEN);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.garnevo.dreamcompany");
        // setup runs create, start and resume, so the game is in the foreground when it starts
        // LoginStepActivity.
        game = Robolectric.buildActivity(DcUnityPlayerActivity.class, launch).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        reset();
    }

    /** A new process: the bridge and the provider start empty again. */
    private static void reset() throws Exception {
        // Clears both static fields by reflection, so the next init behaves as it would at first
        // start; the names must match the declared fields.
        for (Field field : new Field[] {XFlagControl.class.getDeclaredField("instance"),
                XflagAccountProvider.class.getDeclaredField("provider")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static Environment.EndpointProvider endpoint(final String api, final String auth) {
        return new Environment.EndpointProvider() {
            @Override
            public String getApiEndpoint() {
                // Drops one trailing slash from the API base, while the auth URL appends to a base
                // that ends in a slash; server.url() ends in one, as the login page check shows.
                return api.replaceAll("/$", "");
            }

            @Override
            public String getAuthEndpoint() {
                return auth + "oauth2/auth";
            }
        };
    }

    private void init(byte[] appToken) {
        // Env 1 is accepted (2 selects SANDBOX and 9 throws, as tested below); the endpoint is set
        // after init because init sets its own endpoint from env.
        XFlagControl.initializeFromUnity("XFlag", "client-1", SCHEME, appToken, 1, 7, 1);
        Environment.setEndpoint(endpoint(server.url(), server.url()));
    }

    private static void installBrowser() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only http URLs match, which is the scheme of the login page.
        filter.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(BROWSER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(BROWSER, filter);
    }

    /** One login as the app runs it: LoginStepActivity, then LoginActivity started for its result. */
    private class Login {
        final ActivityController<LoginStepActivity> step;
        final int requestCode;
        final ActivityController<LoginActivity> login;

        Login() {
            // The call returns true when the request is accepted; the game then starts
            // LoginStepActivity, whose intent is taken from the game's started activities.
            assertTrue(XFlagControl.requestSignInFromUnity("ja", "JP"));
            step = Robolectric.buildActivity(LoginStepActivity.class, shadowOf(game).getNextStartedActivity()).setup();
            ShadowActivity.IntentForResult request = shadowOf(step.get()).getNextStartedActivityForResult();
            requestCode = request.requestCode;
            // LoginActivity is created first and only started and resumed if it did not finish in
            // create, as it does when no browser is installed.
            login = Robolectric.buildActivity(LoginActivity.class, request.intent).create();
            if (!login.get().isFinishing()) {
                login.start().resume();
            }
        }

        /** The login page the browser was opened on. */
        Uri page() {
            Intent browser = shadowOf(login.get()).getNextStartedActivity();
            // The login page must go to the installed browser's package directly.
            assertEquals(BROWSER.getPackageName(), browser.getPackage());
            return browser.getData();
        }

        /** The browser signs in at the page and follows its redirect back into the app. */
        void signInAt(Uri page) throws Exception {
            // Redirects are not followed, so the 302's Location, which points at the app's scheme,
            // can be handed to the redirect receiver.
            OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
            try (Response answer = browser.newCall(new Request.Builder().url(page.toString())
                    .header("Cookie", "login_email=" + EMAIL).build()).execute()) {
                assertEquals(302, answer.code());
                redirect(answer.header("Location"));
            }
        }

        void redirect(String uri) {
            // The browser had the foreground, so LoginActivity is paused and stopped before the
            // receiver forwards the redirect.
            login.pause().stop();
            Activity receiver = Robolectric.buildActivity(XflagRedirectUriReceiverActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
            // The receiver starts LoginActivity again with the redirect, which arrives as a new
            // intent before LoginActivity comes back to the front.
            login.newIntent(shadowOf(receiver).getNextStartedActivity());
            login.restart().resume();
        }

        /** The user comes back from the browser without signing in. */
        void back() {
            // Coming back without a redirect brings LoginActivity to the front with no new intent,
            // and the result is a cancel.
            login.pause().stop().restart().resume();
        }

        /**
         * Waits for LoginActivity's result and hands it to LoginStepActivity by its request code
         * (Robolectric's receiveResult keys codes by intent, and the redirect's restart of
         * LoginActivity replaces that entry).
         */
        void finish() throws InterruptedException {
            // Waits up to 200 rounds of 25 ms, about 5 s, idling the main looper each round so
            // work posted by the token exchange runs.
            for (int i = 0; i < 200 && !login.get().isFinishing(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(login.get().isFinishing());
            step.get().onActivityResult(requestCode, shadowOf(login.get()).getResultCode(),
                    shadowOf(login.get()).getResultIntent());
        }
    }

    @Test
    public void initializeTakesTheEnvAndUnknownEnvLeavesItUninitialized() {
        try {
            // An unknown env of 9 throws and leaves the bridge uninitialized.
            XFlagControl.initializeFromUnity("XFlag", "client-1", SCHEME, APP_TOKEN, 9, 7, 1);
            fail();
        } catch (IllegalArgumentException expected) {
            assertFalse(XFlagControl.checkInitializeFromUnity());
        }
        XFlagControl.initializeFromUnity("XFlag", "client-1", SCHEME, APP_TOKEN, 2, 7, 1);
        assertTrue(XFlagControl.checkInitializeFromUnity());
        assertEquals(Environment.Endpoint.SANDBOX.getApiEndpoint(), Environment.getApiEndpoint());
        assertEquals("client-1", XflagAccountProvider.getInstance().getClientInfo().getClientId());
    }

    @Test
    public void signInOpensTheLoginPageAndExchangesTheCode() throws Exception {
        installBrowser();
        init(APP_TOKEN);
        Login login = new Login();
        Uri page = login.page();
        // With the query cleared, what remains is the auth URL built by the endpoint provider.
        assertEquals(server.url() + "oauth2/auth", page.buildUpon().clearQuery().build().toString());
        assertEquals("openid", page.getQueryParameter("scope"));
        assertEquals("code", page.getQueryParameter("response_type"));
        assertEquals("S256", page.getQueryParameter("code_challenge_method"));
        // hl is built from the language and country passed to requestSignInFromUnity.
        assertEquals("ja-JP", page.getQueryParameter("hl"));
        assertEquals(SCHEME + ":/oauth2redirect", page.getQueryParameter("redirect_uri"));
        login.signInAt(page);
        login.finish();
        // Exactly one message is sent, and it carries the user id.
        assertEquals(Arrays.asList("XFlag.OnSignInSuccess(" + USER + ")"), UnityPlayer.sentMessages());
    }

    @Test
    public void comingBackWithoutSigningInCancels() throws Exception {
        installBrowser();
        init(APP_TOKEN);
        Login login = new Login();
        login.page();
        login.back();
        login.finish();
        assertEquals(Arrays.asList("XFlag.OnSignInCancel(cancel)"), UnityPlayer.sentMessages());
    }

    @Test
    public void externalBrowserErrorReopensTheUrlAndFails() throws Exception {
        installBrowser();
        init(APP_TOKEN);
        Login login = new Login();
        String state = login.page().getQueryParameter("state");
        // The error redirect carries the page's state and a url; that url is opened again in the
        // same browser, and the sign-in fails with 106.
        login.redirect(SCHEME + ":/oauth2redirect?error=external_browser&url=" + Uri.encode("http://127.0.0.1/help") + "&state=" + state);
        Intent reopened = shadowOf(login.login.get()).getNextStartedActivity();
        assertEquals("http://127.0.0.1/help", reopened.getDataString());
        assertEquals(BROWSER.getPackageName(), reopened.getPackage());
        login.finish();
        assertEquals(Arrays.asList("XFlag.OnSignInFailed(106)"), UnityPlayer.sentMessages());
    }

    @Test
    public void signedInStateIsKeptAcrossInitAndForgottenOnSignOut() throws Exception {
        installBrowser();
        init(APP_TOKEN);
        assertFalse(XFlagControl.checkSignInFromUnity());
        assertNull(XFlagControl.requestGetUserIdFromUnity());
        assertNull(XFlagControl.requestGetAccountIdFromUnity());
        Login login = new Login();
        login.signInAt(login.page());
        login.finish();
        // Clearing the statics acts like a restart, yet after init the account is still signed in.
        reset();
        init(APP_TOKEN);
        assertTrue(XFlagControl.checkSignInFromUnity());
        assertEquals(USER, XFlagControl.requestGetUserIdFromUnity());
        assertEquals(EMAIL, XFlagControl.requestGetAccountIdFromUnity());
        // Sign-out returns true and clears both the signed-in state and the user id.
        assertTrue(XFlagControl.requestSignOutFromUnity());
        assertFalse(XFlagControl.checkSignInFromUnity());
        assertNull(XFlagControl.requestGetUserIdFromUnity());
    }

    /** A token endpoint of the test's own that answers every exchange with the given status and body. */
    private static HttpServer tokenEndpoint(final int status, final String body) throws Exception {
        // Loopback with port 0, so each endpoint gets its own free port.
        HttpServer token = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        token.createContext("/token", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The fixed status and body let a test choose exactly what the token exchange
            // receives.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        token.start();
        return token;
    }

    private String failedSignIn(String api) throws Exception {
        // Only the API base changes, and the token endpoint follows it; the login page still comes
        // from the main server.
        Environment.setEndpoint(endpoint(api, server.url()));
        Login login = new Login();
        login.signInAt(login.page());
        login.finish();
        // Messages pile up over a test, so the last one is the outcome of this sign-in.
        return UnityPlayer.sentMessages().get(UnityPlayer.sentMessages().size() - 1);
    }

    @Test
    public void tokenEndpointFailuresMapToCodes() throws Exception {
        installBrowser();
        // The app token differs from the server's, so signing in against the real server fails
        // with 102.
        init("another-app-token-0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        assertEquals("XFlag.OnSignInFailed(102)", failedSignIn(server.url()));
        HttpServer broken = tokenEndpoint(503, "busy");
        HttpServer forged = null;
        try (PlatformServer other = new PlatformServer("not-the-app-token-0123456789abcdef".getBytes(StandardCharsets.UTF_8))) {
            // A 503 with a body that is not JSON gives 103.
            assertEquals("XFlag.OnSignInFailed(103)", failedSignIn("http://127.0.0.1:" + broken.getAddress().getPort()));
            // An id token issued under a different app token is answered with 200, yet sign-in
            // fails with 101.
            forged = tokenEndpoint(200, "{\"id_token\":\"" + other.idToken("client-1", USER, EMAIL) + "\"}");
            assertEquals("XFlag.OnSignInFailed(101)", failedSignIn("http://127.0.0.1:" + forged.getAddress().getPort()));
            // an error redirect after failed exchanges fails on its own, not with an earlier code
            Login login = new Login();
            login.redirect(SCHEME + ":/oauth2redirect?error=access_denied&state=" + login.page().getQueryParameter("state"));
            login.finish();
            // Index 3 is the fourth message, the one for this access_denied redirect, and it is
            // 125 rather than any earlier code.
            assertEquals("XFlag.OnSignInFailed(125)", UnityPlayer.sentMessages().get(3));
        } finally {
            broken.stop(0);
            if (forged != null) {
                forged.stop(0);
            }
        }
    }

    @Test
    public void noBrowserAndSecondLoginFailWhileTheFirstGoesOn() throws Exception {
        init(APP_TOKEN);
        // With no browser installed, the first login fails at once with 107.
        new Login().finish();
        installBrowser();
        Login login = new Login();
        // A second request while the first login is still open is accepted, but its
        // LoginStepActivity fails with 124 while the first login goes on to succeed.
        assertTrue(XFlagControl.requestSignInFromUnity("ja", "JP"));
        Robolectric.buildActivity(LoginStepActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        login.signInAt(login.page());
        login.finish();
        assertEquals(Arrays.asList("XFlag.OnSignInFailed(107)", "XFlag.OnSignInFailed(124)",
                "XFlag.OnSignInSuccess(" + USER + ")"), UnityPlayer.sentMessages());
    }
}
