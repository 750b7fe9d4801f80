package com.garnevo.platform;

import com.garnevo.account.shared.jwt.TokenUtil;
import com.garnevo.skewer.token.TextCodec;
import com.garnevo.skewer.token.XflagTokenHeader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's connect API (stubs/, not the real service). A session code names the
 * game a user is about to connect; the game answers it with an id_token for its game user (made
 * here by {@link #gameIdToken}, signed as the platform signs), and POST /connect keeps the
 * connection of the signed-in user to that game user. {@link #forbiddenUser} makes the API refuse
 * the user as a deleted one.
 */
public class ConnectRoutes {
    private static final TextCodec CODEC = new TextCodec();

    /** When set, every request is refused with 403 invalid_user. */
    public static volatile boolean forbiddenUser;

    /** Session code to the game id, and user id to the user's connections (game id to connection). */
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, JsonObject>> connections = new ConcurrentHashMap<>();

    public static void reset() {
        forbiddenUser = false;
        sessions.clear();
        connections.clear();
    }

    /** The id_token the game issues for its user against a session code, valid for the given seconds. */
    public static String gameIdToken(PlatformServer server, String code, String gameUserId, long seconds) throws GeneralSecurityException {
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", gameUserId);
        claims.addProperty("nonce", code);
        claims.addProperty("exp", System.currentTimeMillis() / 1000 + seconds);
        String plain = TokenUtil.join(CODEC.encode(XflagTokenHeader.getDefault().toJson()), CODEC.encode(claims.toString()));
        return TokenUtil.join(plain, server.signer.getEncodedSignature(XflagTokenHeader.getDefault().getAlgorithm(), plain));
    }

    public static void register(final PlatformServer server) {
        server.route("/connect", exchange -> {
            String user = server.userOf(exchange);
            if (user == null) {
                PlatformServer.reply(exchange, 403, "{\"error\":\"invalid_token\",\"error_description\":\"bearer token required\"}");
                return;
            }
            if (forbiddenUser) {
                PlatformServer.reply(exchange, 403, "{\"error\":\"invalid_user\",\"error_description\":\"user is deleted\"}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = query(exchange);
            Map<String, JsonObject> games = connections.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
            if (path.equals("/connect/session") && method.equals("PUT")) {
                String code = UUID.randomUUID().toString().substring(0, 8);
                sessions.put(code, query.get("game_id"));
                PlatformServer.reply(exchange, 200, "{\"code\":\"" + code + "\"}");
            } else if (path.equals("/connect/games") && method.equals("GET")) {
                JsonArray list = new JsonArray();
                games.values().forEach(list::add);
                JsonObject body = new JsonObject();
                body.add("games", list);
                PlatformServer.reply(exchange, 200, body.toString());
            } else if (path.equals("/connect") && method.equals("POST")) {
                connect(server, exchange, user, games, query);
            } else if (path.equals("/connect") && method.equals("DELETE")) {
                if (games.remove(query.get("game_id")) == null) {
                    error(exchange, "not_connected");
                } else {
                    PlatformServer.reply(exchange, 200, "{\"game_id\":\"" + query.get("game_id") + "\"}");
                }
            } else {
                PlatformServer.reply(exchange, 404, "{\"error\":\"not_found\"}");
            }
        });
    }

    private static void connect(PlatformServer server, HttpExchange exchange, String user, Map<String, JsonObject> games,
                                Map<String, String> query) throws IOException {
        String token = query.get("id_token");
        if (token == null || !TokenUtil.verifySignature(token, server.signer)) {
            PlatformServer.reply(exchange, 400, "{\"error\":\"invalid_request\",\"error_description\":\"bad id_token\"}");
            return;
        }
        JsonObject claims = JsonParser.parseString(TokenUtil.getPayload(token)).getAsJsonObject();
        String gameId = sessions.remove(claims.get("nonce").getAsString());
        if (gameId == null) {
            error(exchange, "session_expired");
            return;
        }
        if (claims.get("exp").getAsLong() < System.currentTimeMillis() / 1000) {
            error(exchange, "id_token_expired");
            return;
        }
        String gameUserId = claims.get("sub").getAsString();
        for (Map.Entry<String, Map<String, JsonObject>> other : connections.entrySet()) {
            JsonObject kept = other.getValue().get(gameId);
            if (!other.getKey().equals(user) && kept != null && kept.get("game_user_id").getAsString().equals(gameUserId)) {
                if (!"true".equals(query.get("force_update"))) {
                    error(exchange, "duplicate_game_user_id");
                    return;
                }
                other.getValue().remove(gameId);
            }
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject connection = new JsonObject();
        connection.addProperty("game_id", gameId);
        connection.addProperty("game_user_id", gameUserId);
        connection.addProperty("connected_at", iso.format(new Date()));
        games.put(gameId, connection);
        PlatformServer.reply(exchange, 200, connection.toString());
    }

    private static void error(HttpExchange exchange, String error) throws IOException {
        PlatformServer.reply(exchange, 400, "{\"error\":\"" + error + "\",\"error_description\":\"" + error + "\"}");
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        return PlatformServer.form(exchange.getRequestURI().getRawQuery());
    }
}
