/*
 * Checks the shared OkHttp client from HttpClientProvider and how Environment picks its endpoints.
 * A local JDK HttpServer keeps the headers of the last request it received, so the test can see
 * what the client's interceptors added. stop undoes every static setting the tests change, so
 * later tests start from the defaults. The first test shows that the log level is read only when
 * the shared client is built, while the locale is read on every request. The second maps each
 * Flavor to its Endpoint and shows that the token endpoint follows the API endpoint.
 */
package com.garnevo.skewer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garnevo.skewer.Flavor;
import com.garnevo.skewer.XflagEnvironment;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

@RunWith(RobolectricTestRunner.class)
public class HttpClientProviderTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile Headers seen;
    private final Locale systemLocale = Locale.getDefault();

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port; send reads the actual port back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen = exchange.getRequestHeaders();
            // Status 204 with length -1 sends no body, so closing the response in send is all the
            // client needs to do.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        Locale.setDefault(systemLocale);
        HttpClientProvider.setSharedClient(null);
        HttpClientProvider.setLocale(null);
        HttpClientProvider.setLogLevel(HttpLoggingInterceptor.Level.NONE);
    }

    private Headers send(OkHttpClient client, Request.Builder request) throws IOException {
        // The handler stores the headers before it answers, so by the time execute returns, seen
        // holds this request's headers.
        client.newCall(request.url("http://127.0.0.1:" + server.getAddress().getPort() + "/v1/ping").build())
                .execute().close();
        return seen;
    }

    @Test
    public void sharedClientSendsLanguageAndAgentAndLogsAtLevelSetBeforeBuild() throws IOException {
        System.setProperty("http.agent", "Dalvik/2.1.0");
        Locale.setDefault(Locale.JAPAN);
        // The User-Agent suffix comes from this call: the http.agent property, then the SDK name
        // and version, then the client id passed here.
        UserAgentInterceptor.init(RuntimeEnvironment.getApplication(), new XflagEnvironment("client-7", new byte[0]));
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { logged.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        // The client's header log is caught through this logger, as the check on logged shows.
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(handler);
        HttpClientProvider.setLogLevel(HttpLoggingInterceptor.Level.HEADERS);
        HttpClientProvider.setLocale(Locale.US);
        OkHttpClient client = HttpClientProvider.getSharedHttpClient();
        HttpClientProvider.setLogLevel(HttpLoggingInterceptor.Level.NONE); // too late for the built client

        Headers headers = send(client, new Request.Builder());
        // The locale set on the provider comes first and the system default follows, giving en-US
        // then ja-JP.
        assertEquals("en-US,ja-JP", headers.getFirst("Accept-Language"));
        assertEquals("Dalvik/2.1.0 PlatformSdk/2.3.1 clientId/client-7",
                headers.getFirst("User-Agent"));
        // HEADERS, set before the build, still logs the User-Agent line even though the level was
        // lowered afterwards.
        assertTrue(logged.contains("User-Agent: " + headers.getFirst("User-Agent")));
        Logger.getLogger(OkHttpClient.class.getName()).removeHandler(handler);

        HttpClientProvider.setLocale(Locale.JAPAN); // same as the system default: not repeated
        // A User-Agent set by the caller is sent unchanged instead of the built one.
        headers = send(client, new Request.Builder().header("User-Agent", "MyGame/1"));
        assertEquals("ja-JP", headers.getFirst("Accept-Language"));
        assertEquals("MyGame/1", headers.getFirst("User-Agent"));
        headers = send(client, new Request.Builder().header("Accept-Language", "fr"));
        // When the caller sets Accept-Language, only that value is sent; the interceptor adds
        // nothing beside it.
        assertEquals(Collections.singletonList("fr"), headers.get("Accept-Language"));

        OkHttpClient own = new OkHttpClient();
        // An injected client is returned as it is; stop sets it back to null so that other tests
        // build their own.
        HttpClientProvider.setSharedClient(own);
        assertSame(own, HttpClientProvider.getSharedHttpClient());
    }

    @Test
    public void flavorPicksEndpointsAndTokenEndpointFollowsApi() {
        Object[][] rules = {
                {Flavor.SANDBOX, Environment.Endpoint.SANDBOX},
                {Flavor.STAGING, Environment.Endpoint.STAGING},
                {Flavor.CHINA_STAGING, Environment.Endpoint.CHINA_STAGING},
                {Flavor.CHINA_PRODUCTION, Environment.Endpoint.CHINA_PRODUCTION},
                {Flavor.PRODUCTION, Environment.Endpoint.PRODUCTION},
        };
        for (Object[] rule : rules) {
            // Environment.init takes the flavor from the XflagEnvironment, and each pass replaces
            // the endpoint set by the one before.
            Environment.init(RuntimeEnvironment.getApplication(), new XflagEnvironment("c", new byte[0], (Flavor) rule[0]));
            Environment.Endpoint endpoint = (Environment.Endpoint) rule[1];
            assertEquals(endpoint.getApiEndpoint(), Environment.getApiEndpoint());
            assertEquals(endpoint.getAuthEndpoint(), Environment.getAuthEndpoint());
            // For every flavor, the token endpoint is the API endpoint with /token added.
            assertEquals(endpoint.getApiEndpoint() + "/token", Environment.getTokenEndpoint());
        }

        // A custom provider replaces the flavor's endpoints, and the token path follows its API
        // endpoint too; because the setting is static, PRODUCTION is put back at the end.
        Environment.setEndpoint(new Environment.EndpointProvider() {
            public String getApiEndpoint() { return "http://127.0.0.1:1"; }
            public String getAuthEndpoint() { return "http://127.0.0.1:1/auth"; }
        });
        assertEquals("http://127.0.0.1:1/token", Environment.getTokenEndpoint());
        assertEquals("http://127.0.0.1:1/auth", Environment.getAuthEndpoint());
        Environment.setEndpoint(Environment.Endpoint.PRODUCTION);
    }
}
