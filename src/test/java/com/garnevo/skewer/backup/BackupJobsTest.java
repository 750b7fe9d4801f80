/*
 * Tests the save-data backup path, from Unity calls through XFlagControl, Backup, BackupApi and
 * CloudStorage, to a local PlatformServer. BackupRoutes switches set that server's status, delay
 * and corruption, and its counters record storage requests and notifies. Each test builds a fresh
 * SignedInPlatform, which resets singletons, routes and messages and keeps an account for user-1;
 * the server is closed afterwards. A Unity call returns at once whether a job started, and the
 * outcome arrives later as a message to the "Bridge" object. The tests wait for it by prefix while
 * idling the main looper.
 */
package com.garnevo.skewer.backup;

import static com.garnevo.skewer.backup.SignedInPlatform.await;
import static com.garnevo.skewer.backup.SignedInPlatform.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnevo.platform.BackupRoutes;
import com.garnevo.skewer.exception.XflagException;
import com.garnevo.skewer.unity.platformwrapper.XFlagControl;
import com.unity3d.player.UnityPlayer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    private SignedInPlatform platform;

    @Before
    public void setUp() throws Exception {
        platform = new SignedInPlatform();
    }

    @After
    public void tearDown() {
        platform.server.close();
    }

    /**
     * Clears messages after the success, because awaitMessage returns the first match and would
     * otherwise return this stale success again.
     */
    private void uploaded(String data) throws InterruptedException {
        assertTrue(XFlagControl.requestUploadFromUnity("gu-1", data, false));
        assertEquals("Bridge.OnUploadSuccess(0)", awaitMessage("Bridge.OnUpload"));
        UnityPlayer.clearMessages();
    }

    @Test
    public void uploadFromUnityStoresTheDataAndNotifies() throws Exception {
        // Refused before initialize. After initialize, an empty game user id or empty data is
        // still refused.
        assertFalse(XFlagControl.requestUploadFromUnity("gu-1", "save", true));
        platform.initialize();
        assertFalse(XFlagControl.requestUploadFromUnity("", "save", true));
        assertFalse(XFlagControl.requestUploadFromUnity("gu-1", "", true));

        assertTrue(XFlagControl.requestUploadFromUnity("gu-1", "save-data", true));
        assertEquals("Bridge.OnUploadSuccess(0)", awaitMessage("Bridge.OnUpload"));
        // The notify is sent after the success message, so it must be awaited. It carries
        // message_id 1 for an upload.
        await(() -> BackupRoutes.notifies.contains("game_user_id=gu-1&message_id=1"));
        assertEquals(1, BackupRoutes.storageRequests.get());
    }

    @Test
    public void restoreFromUnityBringsTheDataBackAndNotifies() throws Exception {
        platform.initialize();
        uploaded("save-data");

        // The restored bytes come back as the message argument. The completion notify that follows
        // carries message_id 2.
        assertTrue(XFlagControl.requestRestoreFromUnity());
        assertEquals("Bridge.OnRestoreSuccess(save-data)", awaitMessage("Bridge.OnRestore"));
        XFlagControl.requestRestoreCompleteNotifyFromUnity("gu-1");
        await(() -> BackupRoutes.notifies.contains("game_user_id=gu-1&message_id=2"));

        // Once signed out, a restore is refused at the call.
        assertTrue(XFlagControl.requestSignOutFromUnity());
        assertFalse(XFlagControl.requestRestoreFromUnity());
    }

    @Test
    public void failuresReachUnityAsCodes() throws Exception {
        platform.initialize();
        // Nothing has been uploaded yet, so the restore fails with 201.
        assertTrue(XFlagControl.requestRestoreFromUnity());
        assertEquals("Bridge.OnRestoreFailed(201)", awaitMessage("Bridge.OnRestore"));

        UnityPlayer.clearMessages();
        // The counter is reset so that only this upload is counted. A storage 500 is tried 3 times
        // before failing with 206.
        BackupRoutes.storageRequests.set(0);
        BackupRoutes.storageStatus = 500;
        XFlagControl.requestUploadFromUnity("gu-1", "save-data", false);
        assertEquals("Bridge.OnUploadFailed(206)", awaitMessage("Bridge.OnUpload"));
        assertEquals(3, BackupRoutes.storageRequests.get());

        UnityPlayer.clearMessages();
        BackupRoutes.storageStatus = 0;
        // A 500 from the API instead of storage gives 202.
        BackupRoutes.apiStatus = 500;
        XFlagControl.requestRestoreFromUnity();
        assertEquals("Bridge.OnRestoreFailed(202)", awaitMessage("Bridge.OnRestore"));

        UnityPlayer.clearMessages();
        // A 403 carrying "invalid_user" gives 104 and also ends the sign-in.
        BackupRoutes.apiStatus = 403;
        BackupRoutes.apiError = "invalid_user";
        XFlagControl.requestUploadFromUnity("gu-1", "save-data", false);
        assertEquals("Bridge.OnUploadFailed(104)", awaitMessage("Bridge.OnUpload"));
        assertFalse(XFlagControl.checkSignInFromUnity());

        UnityPlayer.clearMessages();
        platform.signIn("user-1");
        // Binding port 0 picks a free loopback port. Closing the socket at once leaves nothing
        // listening there, so the restore's connection fails with code 2.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        SignedInPlatform.endpoint("http://127.0.0.1:" + closed.getLocalPort());
        XFlagControl.requestRestoreFromUnity();
        assertEquals("Bridge.OnRestoreFailed(2)", awaitMessage("Bridge.OnRestore"));
    }

    @Test
    public void backupForOtherCallersTakesItsOwnTimeoutsAndRefusesAnEmptyGameUserId() throws Exception {
        platform.initialize();
        try {
            // An empty game user id throws at once, before any request or callback.
            new Backup().upload("x".getBytes(), "", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        BackupRoutes.storageDelayMillis = 1500;
        final List<Object> results = new ArrayList<>();
        // The 1500 ms storage delay outlasts the timeouts given to Backup(1, 1). The result is 204
        // after a single request, with no retry.
        new Backup(1, 1).upload("save-data".getBytes(), "gu-1", new UploadCallback() {
            @Override
            public void onSuccess() {
                results.add("uploaded");
            }

            @Override
            public void onFail(XflagException e) {
                results.add(e.getCode());
            }
        });
        await(() -> !results.isEmpty());
        assertEquals(204, results.get(0));
        assertEquals(1, BackupRoutes.storageRequests.get());
    }

    @Test
    public void cloudStorageRetriesOnlySignatureAndServerErrors() throws Exception {
        platform.initialize();
        // Asks the API for a signed storage URL for gu-1, and the same URL is reused for both
        // uploads and downloads below.
        String url = new BackupApi.Builder(new OkHttpClient()).build().getUploadURL("gu-1", "x").execute().body().getRequestUrl();
        CloudStorage storage = new CloudStorage(new OkHttpClient.Builder().readTimeout(1, TimeUnit.SECONDS).build());
        // Each case is {storage status, expected code, requests made}. Uploads retry up to 3 times
        // on 400 and 500 only, and 403 and 418 stop after one request.
        int[][] uploadCases = {{400, 203, 3}, {403, 205, 1}, {500, 206, 3}, {418, 1, 1}};
        for (int[] c : uploadCases) {
            BackupRoutes.storageRequests.set(0);
            BackupRoutes.storageStatus = c[0];
            assertEquals(c[1], codeOf(() -> storage.upload(url, "save-data".getBytes())));
            assertEquals(c[2], BackupRoutes.storageRequests.get());
        }
        // For downloads, 404 gives 201 at once, 500 is tried 3 times for 206, and 403 gives 1 at
        // once.
        int[][] downloadCases = {{404, 201, 1}, {500, 206, 3}, {403, 1, 1}};
        for (int[] c : downloadCases) {
            BackupRoutes.storageRequests.set(0);
            BackupRoutes.storageStatus = c[0];
            assertEquals(c[1], codeOf(() -> storage.download(url)));
            assertEquals(c[2], BackupRoutes.storageRequests.get());
        }
        BackupRoutes.storageStatus = 0;
        // Corrupt content fails with 203, the same code as a 400 upload. The counter is reset only
        // once, so 7 counts every request of the three uploads and downloads below.
        BackupRoutes.corrupt = true;
        BackupRoutes.storageRequests.set(0);
        assertEquals(203, codeOf(() -> storage.upload(url, "save-data".getBytes())));
        BackupRoutes.corrupt = false;
        storage.upload(url, "save-data".getBytes());
        BackupRoutes.corrupt = true;
        assertEquals(203, codeOf(() -> storage.download(url)));
        assertEquals(7, BackupRoutes.storageRequests.get());
        BackupRoutes.corrupt = false;
        // The 1500 ms delay outlasts this client's 1-second read timeout, so the download fails
        // with 204 after one request.
        BackupRoutes.storageDelayMillis = 1500;
        BackupRoutes.storageRequests.set(0);
        assertEquals(204, codeOf(() -> storage.download(url)));
        assertEquals(1, BackupRoutes.storageRequests.get());
    }

    @Test
    public void apiCallbackSplitsA403ByItsError() throws Exception {
        platform.initialize();
        final List<Integer> codes = new ArrayList<>();
        // Failures arrive through the lambda. onSuccess stays empty, since only errors are fed in.
        BackupApiCallback<BackupUrl> callback = new BackupApiCallback<BackupUrl>(e -> codes.add(e.getCode())) {
            @Override
            public void onSuccess(retrofit2.Call<BackupUrl> call, Response<BackupUrl> response) {
            }
        };
        // In order, the codes are: 403 with invalid_token gives 101; a 403 whose body is not JSON
        // gives 202; a 500 gives 202 even with invalid_user; an IOException gives 2; any other
        // throwable gives 1.
        callback.onResponse(null, error(403, "{\"error\":\"invalid_token\"}"));
        callback.onResponse(null, error(403, "not json"));
        callback.onResponse(null, error(500, "{\"error\":\"invalid_user\"}"));
        callback.onFailure(null, new IOException());
        callback.onFailure(null, new IllegalStateException());
        // None of the earlier errors ended the sign-in. Only the 403 with invalid_user below does,
        // and it yields 104.
        assertTrue(XFlagControl.checkSignInFromUnity());
        callback.onResponse(null, error(403, "{\"error\":\"invalid_user\"}"));
        assertFalse(XFlagControl.checkSignInFromUnity());
        assertEquals("[101, 202, 202, 2, 1, 104]", codes.toString());
    }

    static Response<BackupUrl> error(int code, String body) {
        return Response.error(code, ResponseBody.create(MediaType.parse("application/json"), body));
    }

    interface Transfer {
        void run() throws XflagBackupException;
    }

    /**
     * Returns 0 when the transfer succeeds, which differs from every failure code in the cases,
     * and otherwise the code of the thrown XflagBackupException.
     */
    static int codeOf(Transfer transfer) {
        try {
            transfer.run();
            return 0;
        } catch (XflagBackupException e) {
            return e.getCode();
        }
    }
}
