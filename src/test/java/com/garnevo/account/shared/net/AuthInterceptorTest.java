/*
 * Checks AuthInterceptor end to end: a local HTTP server records the Authorization header of each
 * request that an OkHttp client sends through the interceptor. One test decodes and verifies the
 * bearer token built from a complete user token. The other checks that a user token missing any
 * key is refused, and that a null or failing generator sends the request with no header.
 */
package com.garnevo.account.shared.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnevo.account.shared.exception.UserTokenException;
import com.garnevo.account.shared.jwt.TokenUtil;
import com.garnevo.skewer.net.RequestHashGenerator;
import com.garnevo.skewer.token.TextCodec;
import com.garnevo.skewer.token.TokenSigner;
import com.garnevo.skewer.token.XflagTokenException;
import com.garnevo.skewer.token.XflagTokenHeader;
import com.sun.net.httpserver.HttpServer;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AuthInterceptorTest {
    private static final byte[] SECRET = "0123456789abcdef0123456789abcdef".getBytes();
    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile String authorization;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and send() reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // 204 with length -1 sends no body, so execute() returns at once.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static String userToken(String... keys) throws Exception {
        JSONObject payload = new JSONObject();
        for (String key : keys) {
            // token_secret gets SECRET in TextCodec's encoding so the interceptor can sign with
            // it; every other key gets its own name plus -value, so aud becomes aud-value, which
            // the claim checks look for.
            payload.put(key, key.equals("token_secret") ? new TextCodec().encode(SECRET) : key + "-value");
        }
        return TokenUtil.sign(XflagTokenHeader.getDefault(), payload.toString(), "platform-key".getBytes());
    }

    private HttpUrl send(ApiTokenGenerator generator) throws Exception {
        AuthInterceptor interceptor = new AuthInterceptor(new RequestHashGenerator());
        interceptor.setHeaderGenerator(generator);
        HttpUrl url = HttpUrl.get("http://127.0.0.1:" + server.getAddress().getPort() + "/v1/me?lang=ja");
        // Reset before each call, so a header left by an earlier send can't satisfy the next
        // assertion.
        authorization = null;
        new OkHttpClient.Builder().addInterceptor(interceptor).build()
                .newCall(new Request.Builder().url(url).build()).execute().close();
        return url;
    }

    @Test
    public void userTokenGivesSignedBearerTokenForEachRequest() throws Exception {
        HttpUrl url = send(AuthorizationHeaderGenerator.getInstance(
                userToken("aud", "sub", "token_id", "token_secret")));

        assertTrue(authorization.startsWith("Bearer "));
        String token = authorization.substring("Bearer ".length());
        // The token must verify under SECRET itself, the decoded token_secret, not under the key
        // that signed the user token.
        assertTrue(TokenUtil.verifySignature(token, new TokenSigner(SECRET)));
        JSONObject claims = new JSONObject(TokenUtil.getPayload(token));
        // iss is copied from the user token's aud, and exp must come exactly 900 after iat.
        assertEquals("aud-value", claims.getString("iss"));
        assertEquals("sub-value", claims.getString("sub"));
        assertEquals("token_id-value", claims.getString("token_id"));
        assertEquals(new RequestHashGenerator().generate("GET", url), claims.getString("request_hash"));
        assertEquals(claims.getLong("iat") + 900, claims.getLong("exp"));
    }

    @Test
    public void missingPayloadKeyOrNoOrFailingGeneratorRules() throws Exception {
        // Each row drops one of the four keys, so every key is shown to be required on its own.
        String[][] incomplete = {
                {"sub", "token_id", "token_secret"}, {"aud", "token_id", "token_secret"},
                {"aud", "sub", "token_secret"}, {"aud", "sub", "token_id"}};
        for (String[] keys : incomplete) {
            try {
                AuthorizationHeaderGenerator.getInstance(userToken(keys));
                fail("accepted a user token with only " + String.join(",", keys));
            } catch (UserTokenException expected) {
                // a key is missing
            }
        }

        // execute() would throw if the interceptor aborted the call, so returning with no header
        // shows the request still goes out without one.
        send(null);
        assertNull(authorization);
        send(requestHash -> {
            throw new XflagTokenException(123, "no secret");
        });
        assertNull(authorization);
    }
}
