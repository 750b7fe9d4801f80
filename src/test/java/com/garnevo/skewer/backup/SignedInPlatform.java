/*
 * A fixture shared by the backup tests. The constructor clears the bridge and provider singletons,
 * resets the route state and Unity messages, gives UnityPlayer a current activity, starts a
 * PlatformServer and keeps an account for user-1. initialize must run before any backup call: it
 * sets up the SDK and then repoints its endpoint at the server. await and awaitMessage poll by
 * idling the main looper, so callbacks posted there get to run.
 */
package com.garnevo.skewer.backup;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.garnevo.account.shared.ObfuscatedSigner;
import com.garnevo.platform.BackupRoutes;
import com.garnevo.platform.ConnectRoutes;
import com.garnevo.platform.PlatformServer;
import com.garnevo.skewer.account.XflagAccount;
import com.garnevo.skewer.account.XflagAccountProvider;
import com.garnevo.skewer.account.internal.AccountPreferences;
import com.garnevo.skewer.net.Environment;
import com.garnevo.skewer.unity.platformwrapper.XFlagControl;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** The platform stand-in with a user signed in the way the app keeps it, and the SDK set up as Unity sets it up. */
public class SignedInPlatform {
    public static final String CLIENT_ID = "dc-client";
    /**
     * The server signs with this key, and the same key goes to initializeFromUnity and into
     * account verification, so all of them agree.
     */
    public static final byte[] KEY = "dc-signing-key".getBytes();

    public final PlatformServer server;

    public SignedInPlatform() throws Exception {
        // a new process: no bridge or account provider yet
        for (Class<?> c : new Class<?>[] {XFlagControl.class, XflagAccountProvider.class}) {
            // Clears every field whose type is the class itself, which are the singleton holders.
            // Setting with a null target works only because those fields are static.
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        BackupRoutes.reset();
        ConnectRoutes.reset();
        UnityPlayer.clearMessages();
        // SDK calls made through the bridge read UnityPlayer.currentActivity, so a fresh activity
        // is put there.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new PlatformServer(KEY);
        // Every test starts with user-1 kept as signed in.
        keepAccount("user-1");
    }

    /** Keeps the signed-in account of the user as the app keeps it after sign-in. */
    public void keepAccount(String userId) throws Exception {
        String idToken = server.idToken(CLIENT_ID, userId, userId + "@example.com");
        new AccountPreferences(RuntimeEnvironment.getApplication())
                .saveXflagAccount(XflagAccount.fromToken(idToken, new ObfuscatedSigner(KEY)));
    }

    /** Signs the user in again after the SDK is initialized: the provider reloads the kept account. */
    public void signIn(String userId) throws Exception {
        keepAccount(userId);
        // Re-initializing makes the provider read the account that keepAccount just stored.
        XflagAccountProvider.init(RuntimeEnvironment.getApplication(), "dcscheme",
                new XflagAccountProvider.ClientInfo(CLIENT_ID, KEY), false);
    }

    /** Initializes the SDK as Unity does, then points it at the stand-in. */
    public void initialize() {
        XFlagControl.initializeFromUnity("Bridge", CLIENT_ID, "dcscheme", KEY, 2, 1001, 3);
        // Drops the server URL's last character, its trailing slash, so endpoint paths join
        // without a double slash.
        endpoint(server.url().substring(0, server.url().length() - 1));
    }

    public static void endpoint(final String api) {
        Environment.setEndpoint(new Environment.EndpointProvider() {
            @Override
            public String getApiEndpoint() {
                return api;
            }

            @Override
            public String getAuthEndpoint() {
                // The auth endpoint is always the API endpoint with /oauth2/auth appended.
                return api + "/oauth2/auth";
            }
        });
    }

    /** Runs the main looper until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 s, idling the main looper before each check. If the
        // condition never holds, the test fails with "timed out".
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /** Waits for the Unity message and returns it. */
    public static String awaitMessage(String prefix) throws InterruptedException {
        await(() -> UnityPlayer.sentMessages().stream().anyMatch(m -> m.startsWith(prefix)));
        // Returns the earliest matching message, so a step that expects a new one must clear older
        // messages first.
        return UnityPlayer.sentMessages().stream().filter(m -> m.startsWith(prefix)).findFirst().get();
    }
}
