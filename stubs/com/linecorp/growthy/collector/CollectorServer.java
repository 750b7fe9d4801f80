package com.linecorp.growthy.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the growthy analytics collector server (stubs/, not the real collector). It listens
 * on 127.0.0.1, records every request (method, path, query, User-Agent, body) and answers
 * {"result":"ok","received":n} with 200, gzip-encoded when the request accepts gzip. failNext(n)
 * makes it answer the next n requests with 500, as a collector in trouble does.
 * Run: java -cp app/target/classes com.linecorp.growthy.collector.CollectorServer [port]
 */
public class CollectorServer implements HttpHandler {

    public static class Request {
        public final String method, path, query, userAgent, body;
        public final int status;

        Request(String method, String path, String query, String userAgent, String body, int status) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.userAgent = userAgent;
            this.body = body;
            this.status = status;
        }

        @Override
        public String toString() {
            return status + " " + method + " " + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<Request>();
    private int failures;

    private CollectorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static CollectorServer start(int port) throws IOException {
        return new CollectorServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void failNext(int count) {
        failures = count;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        int status;
        int received;
        synchronized (this) {
            status = failures > 0 ? 500 : 200;
            if (failures > 0) {
                failures--;
            }
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("User-Agent"), body, status);
            requests.add(request);
            received = requests.size();
            System.out.println("collector: " + request);
        }
        byte[] answer = ("{\"result\":\"" + (status == 200 ? "ok" : "error") + "\",\"received\":" + received + "}").getBytes("UTF-8");
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(answer);
            gzip.close();
            answer = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        CollectorServer collector = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("collector stand-in at " + collector.url());
    }
}
