package com.garnevo.platform;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okio.ByteString;

/**
 * Stand-in for the platform's backup API and the cloud storage behind its presigned URLs (stubs/,
 * not the real services). The API hands out presigned URLs on this server; the storage keeps each
 * user's bytes, checks Content-MD5 on upload and sends the body's MD5 as a quoted hex ETag on
 * download. The static switches let a run make the storage or the API fail.
 */
public class BackupRoutes {
    /** When set, the storage answers every request with this status. */
    public static volatile int storageStatus;
    /** When set, the storage waits this long before it answers. */
    public static volatile long storageDelayMillis;
    /** When set, one byte of every transferred body is changed on the way, as a broken transfer would. */
    public static volatile boolean corrupt;
    /** When set, the API answers every request with this status and {@link #apiError} as the error. */
    public static volatile int apiStatus;
    public static volatile String apiError;
    /** Requests the storage received, and the query of each notify the API received. */
    public static final AtomicInteger storageRequests = new AtomicInteger();
    public static final List<String> notifies = Collections.synchronizedList(new ArrayList<String>());

    /** User id to the user's kept backup bytes, and presigned URL id to its user. */
    private static final Map<String, byte[]> backups = new ConcurrentHashMap<>();
    private static final Map<String, String> presigned = new ConcurrentHashMap<>();

    public static void reset() {
        storageStatus = 0;
        storageDelayMillis = 0;
        corrupt = false;
        apiStatus = 0;
        apiError = null;
        storageRequests.set(0);
        notifies.clear();
        backups.clear();
        presigned.clear();
    }

    public static void register(final PlatformServer server) {
        server.route("/backups/", exchange -> {
            String user = server.userOf(exchange);
            if (user == null) {
                PlatformServer.reply(exchange, 403, "{\"error\":\"invalid_token\",\"error_description\":\"bearer token required\"}");
            } else if (apiStatus != 0) {
                PlatformServer.reply(exchange, apiStatus, apiError == null ? "{}" : "{\"error\":\"" + apiError + "\"}");
            } else if (exchange.getRequestURI().getPath().equals("/backups/notify")) {
                notifies.add(exchange.getRequestURI().getQuery());
                JsonObject body = new JsonObject();
                body.addProperty("user_id", user);
                PlatformServer.reply(exchange, 200, body.toString());
            } else {
                String id = UUID.randomUUID().toString();
                presigned.put(id, user);
                JsonObject body = new JsonObject();
                body.addProperty("request_url", server.url() + "storage/" + id);
                body.addProperty("user_id", user);
                PlatformServer.reply(exchange, 200, body.toString());
            }
        });
        server.route("/storage/", BackupRoutes::storage);
    }

    private static void storage(HttpExchange exchange) throws IOException {
        storageRequests.incrementAndGet();
        byte[] body = read(exchange.getRequestBody());
        if (storageDelayMillis > 0) {
            try {
                Thread.sleep(storageDelayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        String user = presigned.get(exchange.getRequestURI().getPath().substring("/storage/".length()));
        if (user == null) {
            PlatformServer.reply(exchange, 403, "<Error><Code>AccessDenied</Code></Error>");
        } else if (storageStatus != 0) {
            PlatformServer.reply(exchange, storageStatus, "<Error/>");
        } else if (exchange.getRequestMethod().equals("PUT")) {
            if (corrupt) {
                body[0]++;
            }
            if (!ByteString.of(body).md5().base64().equals(exchange.getRequestHeaders().getFirst("Content-MD5"))) {
                PlatformServer.reply(exchange, 400, "<Error><Code>BadDigest</Code></Error>");
                return;
            }
            backups.put(user, body);
            PlatformServer.reply(exchange, 200, "");
        } else {
            byte[] kept = backups.get(user);
            if (kept == null) {
                PlatformServer.reply(exchange, 404, "<Error><Code>NoSuchKey</Code></Error>");
                return;
            }
            byte[] sent = kept.clone();
            if (corrupt) {
                sent[0]++;
            }
            exchange.getResponseHeaders().set("ETag", "\"" + ByteString.of(kept).md5().hex() + "\"");
            exchange.sendResponseHeaders(200, sent.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sent);
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
