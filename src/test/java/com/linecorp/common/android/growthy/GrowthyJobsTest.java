/*
 * Drives Growthy's reporting end to end against a local CollectorServer, whose recorded requests
 * are the test oracle. Most tests go through GrowthyManager (initialize, start, stop, tracking and
 * user-change calls); others build GrowthySession, HeartbeatScheduler, TerminalIdStore or
 * RetryTimer directly. Work that Growthy posts to the main looper only runs when the test idles
 * it, so await polls the collector and idles the looper between checks. Each test starts with a
 * fresh collector and cleared static caches, so state does not leak between tests.
 */
package com.linecorp.common.android.growthy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;


import com.android.vending.billing.InAppBillingServiceStandIn;
import com.google.android.gms.ads.identifier.internal.AdvertisingIdServiceStandIn;
import com.linecorp.common.android.growthy.util.AES256;
import com.linecorp.growthy.collector.CollectorServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GrowthyJobsTest {
    private Application app;
    private CollectorServer collector;
    /**
     * Set only by init, so tearDown calls GrowthyManager.stop only for tests that initialized the
     * manager.
     */
    private boolean initialized;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new collector for every test, so each request list starts empty; tearDown stops it.
        collector = CollectorServer.start(0);
        // a new process: no terminal id or ad-id binder cached yet
        setStatic(TerminalIdStore.class, "terminalId");
        setStatic(AdvertisingIdProvider.class, "service");
    }

    @After
    public void tearDown() {
        if (initialized) {
            // Stopping sends work to the main looper, which is idled so that work finishes before
            // the collector goes away.
            GrowthyManager.stop();
            shadowOf(Looper.getMainLooper()).idle();
        }
        collector.stop();
    }

    /**
     * Sets a private static field to null through reflection; it clears the cached terminal id and
     * the ad-id service binder.
     */
    private static void setStatic(Class<?> c, String field) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * A minimal session config whose collector URL points at this test's local server.
     */
    private GrowthyManager.SessionConfig config() {
        GrowthyManager.SessionConfig config = new GrowthyManager.SessionConfig();
        config.appId = "dc";
        config.collectorUrl = collector.url();
        return config;
    }

    private void init() {
        GrowthyManager.initialize(app, config());
        initialized = true;
    }

    /**
     * Polls the condition for up to 15 seconds. Between checks it idles the main looper so posted
     * work runs and sleeps 20 ms. On timeout it fails with the requests received so far.
     */
    private void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out, got " + collector.requests(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Keeps the recorded requests whose path is the given name with a leading slash, in arrival
     * order.
     */
    private List<CollectorServer.Request> sent(String path) {
        List<CollectorServer.Request> list = new ArrayList<CollectorServer.Request>();
        for (CollectorServer.Request r : collector.requests()) {
            if (r.path.equals("/" + path)) {
                list.add(r);
            }
        }
        return list;
    }

    private void awaitSent(final String path, final int count) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // At least count, so extra requests do not make the wait hang.
                return sent(path).size() >= count;
            }
        });
    }

    private JSONObject body(String path, int i) throws Exception {
        return new JSONObject(sent(path).get(i).body);
    }

    /**
     * Makes bindService for an intent with this action and package connect to the given in-process
     * binder.
     */
    private void bind(String action, String pkg, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(pkg),
                new ComponentName(pkg, "StandIn"), binder);
    }

    /**
     * Sets the active network to a connected Wi-Fi network, or to none when offline. It then
     * broadcasts CONNECTIVITY_ACTION and idles the main looper so the receivers run before the
     * method returns.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSendsHeartbeatReturnTimeLaunchLinkReferrerAndAdId() throws Exception {
        bind("com.google.android.gms.ads.identifier.service.START", "com.google.android.gms",
                new AdvertisingIdServiceStandIn("ad-123", true));
        // The launch URI's trtype and trid query values come back in the launch report.
        GrowthyManager.setLaunchUri(app, Uri.parse("dreamcompany://open?trtype=push&trid=77"));
        // The referrer broadcast is sent to this app's package; the idle afterwards lets its
        // receiver store the value before init.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=ad"));
        shadowOf(Looper.getMainLooper()).idle();
        Calendar c = Calendar.getInstance();
        // Local time in seconds is the UTC milliseconds plus the zone offset, divided by 1000,
        // which is the form in which the finish time is stored.
        long local = (c.getTimeInMillis() + c.getTimeZone().getOffset(c.getTimeInMillis())) / 1000;
        // A finish time 600 seconds back should give a return time of 10, that is 600 / 60.
        app.getSharedPreferences("SCC_Play", 0).edit().putString("SCC_FinishTime", String.valueOf(local - 600)).commit();

        init();
        GrowthyManager.start();
        for (String path : new String[] {"heartbeat", "returntime", "launch", "referrer", "adid"}) {
            awaitSent(path, 1);
        }
        assertEquals(10, body("returntime", 0).getLong("returnTime"));
        assertEquals("push", body("launch", 0).getString("trtype"));
        assertEquals("77", body("launch", 0).getString("trid"));
        assertEquals("utm_source=ad", body("referrer", 0).getString("referrer"));
        assertEquals("ad-123", body("adid", 0).getString("adId"));
        assertTrue(body("adid", 0).getBoolean("limitAdTracking"));
        // After the referrer report goes out, the stored InstallReferrer preference is removed, so
        // the test waits until it reads null.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getSharedPreferences("SCC_PrefName", 0).getString("InstallReferrer", null) == null;
            }
        });
    }

    @Test
    public void stopSendsPlayTimeAndSavesTheFinishTime() throws Exception {
        init();
        GrowthyManager.start();
        awaitSent("heartbeat", 1);
        // No finish time is saved while the session runs; stop writes it, as checked below.
        assertNull(app.getSharedPreferences("SCC_Play", 0).getString("SCC_FinishTime", null));
        GrowthyManager.stop();
        awaitSent("playtime", 1);
        assertTrue(body("playtime", 0).getLong("playTime") >= 0);
        assertTrue(app.getSharedPreferences("SCC_Play", 0).getString("SCC_FinishTime", null) != null);
    }

    @Test
    public void customEventsGoOutInOneRequestAndAFailedSendIsRetried() throws Exception {
        init();
        // The first events request gets a 500 response.
        collector.failNext(1);
        GrowthyManager.trackEvent("stage_clear", new JSONObject().put("stage", 3));
        GrowthyManager.trackEvent("gacha", null);
        GrowthyManager.flushCustomEvents();
        awaitSent("events", 2);
        assertEquals(500, sent("events").get(0).status);
        assertEquals(200, sent("events").get(1).status);
        // The retry resends the same body after the failure.
        assertEquals(sent("events").get(0).body, sent("events").get(1).body);
        JSONObject first = body("events", 1).getJSONArray("events").getJSONObject(0);
        assertEquals("stage_clear", first.getString("eventName"));
        assertEquals(3, first.getJSONObject("params").getInt("stage"));
        // Both tracked events travel in one request, in the order they were tracked.
        assertEquals(2, body("events", 1).getJSONArray("events").length());
    }

    @Test
    public void sequentialEventsGoOutOnFlushAll() throws Exception {
        init();
        GrowthyManager.trackSequentialEvent("tutorial", 1, Collections.singletonMap("step", "3"));
        GrowthyManager.flushAllEvents();
        awaitSent("sequential", 1);
        JSONObject e = body("sequential", 0).getJSONArray("events").getJSONObject(0);
        // The sequence name is fixed; the value, user state and extra map come from the call.
        assertEquals("INFLOW_SEQUENTIAL", e.getString("seqName"));
        assertEquals("tutorial", e.getString("seqValue"));
        assertEquals(1, e.getInt("userState"));
        assertEquals("3", e.getJSONObject("extra").getString("step"));
        // flushAllEvents sends the sequential queue and, with no custom events queued, no events
        // request.
        assertTrue(sent("events").isEmpty());
    }

    @Test
    public void aNewerProfileCancelsTheRetryOfTheOlderOne() throws Exception {
        init();
        // Two failures: the level-1 profile and the first level-2 send both get 500.
        collector.failNext(2);
        GrowthyManager.setProfile(new JSONObject().put("level", 1), false);
        awaitSent("profile", 1);
        // Waits so the level-1 retry is pending but has not fired when the newer profile arrives.
        Thread.sleep(300);
        GrowthyManager.setProfile(new JSONObject().put("level", 2), true);
        awaitSent("profile", 3);
        Thread.sleep(1000);
        // A second later there are still only the three requests (level 1, then level 2 twice), so
        // the level-1 retry never went out.
        assertEquals(3, sent("profile").size());
        assertEquals(1, body("profile", 0).getJSONObject("profile").getInt("level"));
        for (int i = 1; i < 3; i++) {
            assertEquals(2, body("profile", i).getJSONObject("profile").getInt("level"));
            assertTrue(body("profile", i).getBoolean("update"));
        }
        assertEquals(200, sent("profile").get(2).status);
    }

    @Test
    public void billingResultsSendPurchasesWithStatus() throws Exception {
        bind("com.android.vending.billing.InAppBillingService.BIND", "com.android.vending",
                new InAppBillingServiceStandIn().addProduct("gem100", "inapp", 1200000000L, "JPY", "¥1,200", "Gems", "100 gems"));
        init();
        String data = new JSONObject().put("orderId", "GPA.1").put("packageName", app.getPackageName())
                .put("productId", "gem100").put("purchaseTime", 1700000000000L).put("purchaseState", 0)
                .put("developerPayload", "").put("purchaseToken", "tok").toString();
        GrowthyManager.handleActivityResult(Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", data), "gem100");
        GrowthyManager.handleActivityResult(Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem100\"}"), "gem100");
        GrowthyManager.handleActivityResult(Activity.RESULT_CANCELED, null, "gem100");
        awaitSent("purchase", 2);
        Thread.sleep(300);
        // Three activity results give only two purchase reports, and waiting 300 ms shows no third
        // one arrives.
        assertEquals(2, sent("purchase").size());
        JSONObject a = body("purchase", 0).getJSONObject("purchase");
        JSONObject b = body("purchase", 1).getJSONObject("purchase");
        // The two reports may arrive in either order, so they are told apart by status: "1" for
        // paid, "2" for cancelled.
        JSONObject paid = a.getString("status").equals("1") ? a : b;
        JSONObject cancelled = paid == a ? b : a;
        assertEquals("GPA.1", paid.getString("order_no"));
        assertEquals(1200.0, paid.getDouble("price"), 0);
        assertEquals("JPY", paid.getString("currency"));
        assertEquals("1", paid.getString("product_type"));
        assertEquals(1700000000000L, paid.getLong("txn_time"));
        assertEquals("2", cancelled.getString("status"));
        // The cancelled report has an empty order number.
        assertEquals("", cancelled.getString("order_no"));
    }

    @Test
    public void userChangeSendsPlayTimeThenReportsForTheNewUser() throws Exception {
        init();
        GrowthyManager.start();
        // Waiting for the adid report ensures the start-up reports have been sent before the user
        // changes.
        awaitSent("adid", 1);
        GrowthyManager.trackEvent("before_switch", null);
        // willUserChange sends the play time and flushes the events queued so far for the old
        // user.
        GrowthyManager.willUserChange();
        awaitSent("playtime", 1);
        awaitSent("events", 1);
        GrowthyManager.didUserChange("user-9", 2);
        // didUserChange sends return time, ad id and heartbeat again, so each path reaches a count
        // of two.
        awaitSent("returntime", 2);
        awaitSent("adid", 2);
        awaitSent("heartbeat", 2);
        // No ad-id service is bound in this test, so adId is empty.
        assertEquals("", body("adid", 1).getString("adId"));
        // The user agent is semicolon-separated; fields 7 and 9 carry the new user id and the
        // number passed to didUserChange.
        String[] ua = sent("heartbeat").get(1).userAgent.split(";");
        assertEquals("user-9", ua[7]);
        assertEquals("2", ua[9]);
    }

    @Test
    public void heartbeatStopsOfflineAndResumesOnlineWhileActive() throws Exception {
        // Builds a session and scheduler directly, without GrowthyManager. NetworkReachability
        // must be initialized first so the scheduler can follow connectivity changes.
        GrowthySession session = new GrowthySession(app, config());
        NetworkReachability.initialize(app);
        HeartbeatScheduler heartbeat = new HeartbeatScheduler(session);
        session.setActive(true);
        heartbeat.start();
        awaitSent("heartbeat", 1);
        assertTrue(heartbeat.isTimerRunning());
        setOnline(false);
        // Going offline cancels the timer at once.
        assertFalse(heartbeat.isTimerRunning());
        setOnline(true);
        // Coming back online restarts it while the session is active.
        assertTrue(heartbeat.isTimerRunning());
        session.setActive(false);
        setOnline(false);
        setOnline(true);
        // With the session inactive, a return to connectivity does not restart the timer.
        assertFalse(heartbeat.isTimerRunning());
        heartbeat.stop();
        // Through the whole sequence only the first heartbeat was sent.
        assertEquals(1, sent("heartbeat").size());
    }

    @Test
    public void stopWhileAFiredHeartbeatWaitsForTheMainThreadSendsNoMore() throws Exception {
        HeartbeatScheduler heartbeat = new HeartbeatScheduler(new GrowthySession(app, config()));
        NetworkReachability.initialize(app);
        // Sets the due time 50 ms ahead so the timer fires during the sleep below.
        java.lang.reflect.Field due = HeartbeatScheduler.class.getDeclaredField("nextExpireTime");
        due.setAccessible(true);
        due.set(heartbeat, System.currentTimeMillis() + 50);
        heartbeat.start();
        // The timer fires and hands its work to the main looper, which is not idled until after
        // stop.
        Thread.sleep(500);
        heartbeat.stop();
        // Idling now runs the posted work after stop, and that work must send nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(heartbeat.isTimerRunning());
        Thread.sleep(300);
        assertTrue(sent("heartbeat").isEmpty());
    }

    @Test
    public void terminalIdIsKeptEncryptedAndReusedByTheNextProcess() throws Exception {
        init();
        GrowthyManager.start();
        awaitSent("heartbeat", 1);
        // Field 3 of the heartbeat user agent is the terminal id, 32 lowercase hex digits.
        String id = sent("heartbeat").get(0).userAgent.split(";")[3];
        assertTrue(id.matches("[0-9a-f]{32}"));
        File file = keychain();
        byte[] stored = Files.readAllBytes(file.toPath());
        // Reading the bytes as ISO-8859-1 maps each byte to one character, so this shows the id
        // does not appear in the file as plain text.
        assertFalse(new String(stored, "ISO-8859-1").contains(id));
        // The file decrypts to JSON holding the id under a fixed key.
        assertEquals(id, new JSONObject(new String(AES256.getInstance().decrypt(stored), "UTF-8"))
                .getString("com.linecorp.trident.uuid"));
        // Clearing the cache makes the next call read the id back from the file, as a new process
        // would.
        setStatic(TerminalIdStore.class, "terminalId");
        assertEquals(id, TerminalIdStore.getTerminalId(app));
    }

    @Test
    public void aLongerUnreadableKeychainIsOverwrittenWhole() throws Exception {
        keychain().getParentFile().mkdirs();
        // 1001 zero bytes, longer than what gets written. Reading the same id back after the cache
        // is cleared shows the rewrite replaced the whole file and left no trailing old bytes.
        Files.write(keychain().toPath(), new byte[1001]);
        String id = TerminalIdStore.getTerminalId(app);
        setStatic(TerminalIdStore.class, "terminalId");
        assertEquals(id, TerminalIdStore.getTerminalId(app));
    }

    /**
     * The keychain path under external storage, the same in both tests.
     */
    private static File keychain() {
        return new File(Environment.getExternalStorageDirectory(),
                "ZW4U99SQQ3.com.linecorp.trident.shared/com.linecorp.trident.keychain");
    }

    @Test
    public void queueKeepsTheNewest1000Events() throws Exception {
        init();
        // Tracks 1001 events, e0 to e1000, one more than the queue keeps.
        for (int i = 0; i <= 1000; i++) {
            GrowthyManager.trackEvent("e" + i, null);
        }
        GrowthyManager.flushCustomEvents();
        awaitSent("events", 1);
        org.json.JSONArray events = body("events", 0).getJSONArray("events");
        // The oldest event, e0, was dropped, and the rest keep their order from e1 to e1000.
        assertEquals(1000, events.length());
        assertEquals("e1", events.getJSONObject(0).getString("eventName"));
        assertEquals("e1000", events.getJSONObject(999).getString("eventName"));
    }

    @Test
    public void retryTimerGrowsTheDelayUpToItsMaxAndStopsAfterItsTries() throws Exception {
        // 1 s, then 1 s x 3 capped at 2 s; a third try is dropped
        final RetryTimer timer = new RetryTimer(1, 3, RetryTimer.IncreaseMode.MUL, 2, 2);
        final List<Long> runs = Collections.synchronizedList(new ArrayList<Long>());
        final long start = System.currentTimeMillis();
        // Each run schedules a new Retry, so the timer alone decides how many runs happen and
        // when.
        class Retry extends TimerTask {
            public void run() {
                runs.add(System.currentTimeMillis() - start);
                timer.schedule(new Retry());
            }
        }
        timer.schedule(new Retry());
        Thread.sleep(5800);
        // In 5.8 seconds only two runs happen: at about 1 s and about 2 s later. The third
        // scheduled try is dropped.
        assertEquals(2, runs.size());
        long gap = runs.get(1) - runs.get(0);
        // A gap of at least 2 s but under 2.9 s shows the 3x growth was capped at 2 s.
        assertTrue(runs.toString(), runs.get(0) >= 1000 && gap >= 2000 && gap < 2900);
        timer.cancel();
        timer.schedule(new TimerTask() {
            public void run() {
                runs.add(0L);
            }
        });
        Thread.sleep(1300);
        // After cancel the timer accepts a task again, and it runs within 1.3 s, so cancel brings
        // back the first delay and allows tries again.
        assertEquals(3, runs.size());
    }
}
