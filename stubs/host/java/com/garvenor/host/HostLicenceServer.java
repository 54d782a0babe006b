// Stand-in for the camera SDK's licence server (the host's part): answers POST /api/v1/sdk/verify
// on 127.0.0.1 and always refuses, since it issues no keys; the reason says what the request lacked.
package com.garvenor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class HostLicenceServer {
    private final HttpServer server;

    public HostLicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/sdk/verify", this::verify);
        server.start();
    }

    /** The base URL to give configureLicense as serverUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void verify(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 405, "method_not_allowed");
            return;
        }
        JSONObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            answer(exchange, 400, "bad_request");
            return;
        }
        for (String field : new String[]{"api_key", "bundle_id", "sdk_version", "platform", "sdk_type"}) {
            if (request.optString(field).isEmpty()) {
                answer(exchange, 400, "missing_" + field);
                return;
            }
        }
        answer(exchange, 403, "unknown_api_key");
    }

    private static void answer(HttpExchange exchange, int status, String reason) throws IOException {
        byte[] body;
        try {
            body = new JSONObject().put("ok", false).put("reason", reason).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
