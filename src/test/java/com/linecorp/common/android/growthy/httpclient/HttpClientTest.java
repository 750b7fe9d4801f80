/*
 * Tests HttpClient's asynchronous GET and POST against a local CollectorServer. Each call reports
 * through a Response callback with a stream, a status and an exception, and a Result records these
 * and releases a latch. A Result reads the body inside the callback, and the test thread waits on
 * the latch before asserting. The tests cover success, an HTTP error, a refused connection (status
 * 6001) and no network (status 6000, with nothing sent). NetworkReachability is initialized first
 * because HttpClient checks connectivity before sending.
 */
package com.linecorp.common.android.growthy.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;


import com.linecorp.common.android.growthy.NetworkReachability;
import com.linecorp.growthy.collector.CollectorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private CollectorServer collector;

    /** What one callback got: status, body read inside the callback, error. */
    static class Result implements HttpClient.Response {
        /**
         * Counted down exactly once per callback, after the fields are set, so await sees a
         * finished result.
         */
        final CountDownLatch done = new CountDownLatch(1);
        int status;
        String body;
        Exception error;

        public void onResponse(InputStream is, int status, Exception error) {
            this.status = status;
            this.error = error;
            try {
                // The stream can be null, as when no request was made; body then stays null.
                if (is != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Reads one byte at a time until read returns -1, then decodes the bytes as
                    // UTF-8.
                    for (int b; (b = is.read()) >= 0; ) {
                        out.write(b);
                    }
                    body = out.toString("UTF-8");
                }
            } catch (Exception e) {
                // A read failure replaces the error passed to the callback.
                this.error = e;
            }
            done.countDown();
        }

        Result await() throws InterruptedException {
            // Fails the test if no callback arrives within 10 seconds.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Without this, HttpClient could not tell whether the device is online.
        NetworkReachability.initialize(RuntimeEnvironment.getApplication());
        collector = CollectorServer.start(0);
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    @Test
    public void postAndGetReachTheServerAndHandBackTheUnzippedBody() throws Exception {
        Result post = new Result();
        // The request asks for gzip, and the body must still come back as plain text.
        HttpClient.aSyncPost(HttpClient.MODE_HTTP, collector.url() + "/echo", Collections.singletonMap("a", "1"),
                Collections.singletonMap("Accept-Encoding", "gzip"), "{\"x\":1}", post);
        assertEquals(200, post.await().status);
        // The collector answers with its own JSON, reporting one received request.
        assertEquals("{\"result\":\"ok\",\"received\":1}", post.body);
        Result get = new Result();
        HttpClient.aSyncGet(HttpClient.MODE_HTTP, collector.url() + "/get", Collections.singletonMap("q", "2"),
                Collections.singletonMap("User-Agent", "Growthy/test"), get);
        assertEquals(200, get.await().status);
        // The collector keeps requests in arrival order: the POST first, then the GET, since each
        // call was awaited.
        CollectorServer.Request p = collector.requests().get(0);
        CollectorServer.Request g = collector.requests().get(1);
        // The parameter map becomes the query string "a=1", and the POST body arrives unchanged.
        assertEquals("POST /echo a=1 {\"x\":1}", p.method + " " + p.path + " " + p.query + " " + p.body);
        // A header given in the map, here User-Agent, reaches the server.
        assertEquals("GET /get q=2 Growthy/test", g.method + " " + g.path + " " + g.query + " " + g.userAgent);
    }

    @Test
    public void errorStatusComesWithTheErrorBody() throws Exception {
        // The next response is a 500.
        collector.failNext(1);
        Result r = new Result();
        HttpClient.aSyncPost(HttpClient.MODE_HTTP, collector.url() + "/e", null, null, "{}", r);
        assertEquals(500, r.await().status);
        // An error status still hands back the response body, not just the code.
        assertEquals("{\"result\":\"error\",\"received\":1}", r.body);
    }

    @Test
    public void failedConnectionGives6001() throws Exception {
        String url = collector.url();
        // With the server stopped the connection fails, giving status 6001 and a non-null
        // exception.
        collector.stop();
        Result r = new Result();
        HttpClient.aSyncGet(HttpClient.MODE_HTTP, url + "/x", null, null, r);
        assertEquals(6001, r.await().status);
        assertTrue(r.error != null);
    }

    @Test
    public void offlineGives6000WithoutSending() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the client report 6000 without an exception and
        // without contacting the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        Result r = new Result();
        HttpClient.aSyncPost(HttpClient.MODE_HTTP, collector.url() + "/x", null, null, "{}", r);
        assertEquals(6000, r.await().status);
        assertNull(r.error);
        assertTrue(collector.requests().isEmpty());
    }
}
