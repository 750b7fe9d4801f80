package com.garnevo.platform;

import com.garnevo.account.shared.ObfuscatedSigner;
import com.garnevo.account.shared.jwt.TokenUtil;
import com.garnevo.skewer.token.TextCodec;
import com.garnevo.skewer.token.TokenSigner;
import com.garnevo.skewer.token.XflagTokenHeader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's account, backup and connect server and its login page (stubs/, not
 * the real service). It listens on 127.0.0.1 on a free port; point the SDK at {@link #url()} with
 * Environment.setEndpoint. It signs id_tokens with the project's ObfuscatedSigner over the app's
 * signing key, keeps the token secret it issues with each, and accepts an API request only with a
 * Bearer token signed by one of those secrets.
 */
public class PlatformServer implements Closeable {
    private static final TextCodec CODEC = new TextCodec();

    private final HttpServer server;
    final TokenSigner signer;
    /** Token id to the token secret issued with it. */
    final Map<String, String> secrets = new ConcurrentHashMap<>();

    public PlatformServer(byte[] signingKey) throws IOException {
        signer = new ObfuscatedSigner(signingKey);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        LoginRoutes.register(this);
        BackupRoutes.register(this);
        ConnectRoutes.register(this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void route(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** An id_token for the user, signed as the platform signs it, with a fresh token secret. */
    public String idToken(String clientId, String userId, String email) throws GeneralSecurityException {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        String tokenId = UUID.randomUUID().toString();
        secrets.put(tokenId, CODEC.encode(secret));
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", "platform");
        claims.addProperty("aud", clientId);
        claims.addProperty("sub", userId);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + 3600);
        claims.addProperty("jti", tokenId);
        claims.addProperty("token_id", tokenId);
        claims.addProperty("token_secret", secrets.get(tokenId));
        claims.addProperty("login_email", email);
        String plain = TokenUtil.join(CODEC.encode(XflagTokenHeader.getDefault().toJson()), CODEC.encode(claims.toString()));
        return TokenUtil.join(plain, signer.getEncodedSignature(XflagTokenHeader.getDefault().getAlgorithm(), plain));
    }

    /** The user id of a request whose Bearer token is signed with a secret this server issued, else null. */
    String userOf(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        String token = header.substring("Bearer ".length());
        try {
            JsonObject claims = JsonParser.parseString(TokenUtil.getPayload(token)).getAsJsonObject();
            String secret = secrets.get(claims.get("token_id").getAsString());
            if (secret != null && TokenUtil.verifySignature(token, new TokenSigner(CODEC.decode(secret)))) {
                return claims.get("sub").getAsString();
            }
        } catch (RuntimeException ignored) {
            // not a token of ours
        }
        return null;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The pairs of a form body or query string. */
    static Map<String, String> form(String text) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
