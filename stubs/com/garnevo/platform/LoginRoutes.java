package com.garnevo.platform;

import com.garnevo.account.shared.jwt.TokenUtil;
import com.garnevo.skewer.token.TextCodec;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's login page and token endpoint (stubs/, not the real service).
 * GET /oauth2/auth signs in the browser's user (its "login_email" session cookie) and redirects to
 * the redirect_uri with a one-time code and the state. POST /token trades that code for an
 * id_token when the client_assertion is signed with the server's signer and the code_verifier
 * matches the S256 code_challenge. Point the SDK at it with an Environment.EndpointProvider whose
 * API endpoint is url() without the trailing slash and whose auth endpoint is url() + "oauth2/auth".
 */
public final class LoginRoutes {
    private static final TextCodec CODEC = new TextCodec();

    private final PlatformServer server;
    /** Issued code to its authorization request: client_id, code_challenge and the user. */
    private final Map<String, Map<String, String>> grants = new ConcurrentHashMap<>();

    private LoginRoutes(PlatformServer server) {
        this.server = server;
    }

    static void register(PlatformServer server) {
        LoginRoutes routes = new LoginRoutes(server);
        server.route("/oauth2/auth", routes::authorize);
        server.route("/token", routes::token);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        String email = null;
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null && cookie.startsWith("login_email=")) {
            email = cookie.substring("login_email=".length());
        }
        if (email == null) {
            PlatformServer.reply(exchange, 401, "{\"error\":\"login_required\"}");
            return;
        }
        Map<String, String> request = PlatformServer.form(exchange.getRequestURI().getRawQuery());
        Map<String, String> grant = new HashMap<>();
        grant.put("client_id", request.get("client_id"));
        grant.put("code_challenge", request.get("code_challenge"));
        grant.put("user_id", UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString());
        grant.put("email", email);
        String code = UUID.randomUUID().toString();
        grants.put(code, grant);
        // Here the code and state are appended with "?" even when redirect_uri already has a
        // query, and a request without state throws in URLEncoder; an OAuth 2.0 server keeps the
        // redirect URI's query and leaves state out when none was sent.
        exchange.getResponseHeaders().set("Location", request.get("redirect_uri")
                + "?code=" + URLEncoder.encode(code, "UTF-8") + "&state=" + URLEncoder.encode(request.get("state"), "UTF-8"));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form;
        try (InputStream body = exchange.getRequestBody()) {
            form = PlatformServer.form(new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
        Map<String, String> grant = grants.remove(String.valueOf(form.get("code")));
        if (grant == null) {
            PlatformServer.reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String assertion = form.get("client_assertion");
        if (assertion == null || !TokenUtil.verifySignature(assertion, server.signer)
                || !grant.get("client_id").equals(claims(assertion).get("iss").getAsString())) {
            PlatformServer.reply(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        // Only S256 is checked here and code_challenge_method is ignored, so a plain challenge
        // never matches, while PKCE takes a missing method as plain; grant_type and redirect_uri
        // are not checked either.
        try {
            String verifier = form.get("code_verifier");
            String challenge = verifier == null ? null : CODEC.encode(MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            if (challenge == null || !challenge.equals(grant.get("code_challenge"))) {
                PlatformServer.reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("token_type", "Bearer");
            answer.addProperty("id_token", server.idToken(grant.get("client_id"), grant.get("user_id"), grant.get("email")));
            PlatformServer.reply(exchange, 200, answer.toString());
        } catch (GeneralSecurityException e) {
            PlatformServer.reply(exchange, 500, "{\"error\":\"server_error\"}");
        }
    }

    private static JsonObject claims(String token) {
        return JsonParser.parseString(TokenUtil.getPayload(token)).getAsJsonObject();
    }
}
