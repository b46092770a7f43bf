/*
 * Stand-in for the SDK platform's server, which can't be had here: a small HTTP server on
 * loopback, in memory, seeded from data.json beside it. It answers the SDK's one request form,
 * a POST to /api of {"method": name, "params": {...}, "userId": signed-in user}, with
 * {"result": {...}} or {"error": {"code": c, "message": m}}. Tests and the example start it
 * in-process and hand its address to Ralnevan.initialize. Purchase receipts are posted as plain
 * JSON to /iab/receipt and answered with {"result_code": code, "message": text}.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class PlatformServer {

    /** An error answer: its code and message. */
    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer http;
    final JSONObject data;
    final SocialData social;
    private int guests = 0;

    /** Custom events recorded by app.fireCustomEvent, each {"duid", "eventId"}. */
    public final List<JSONObject> events = new ArrayList<JSONObject>();
    /** Purchase receipts recorded by /iab/receipt, by order id. */
    public final Map<String, JSONObject> receipts = new LinkedHashMap<String, JSONObject>();
    /** Remote notifications: registrations and notifications sent. */
    public final RemoteNotifications notifications = new RemoteNotifications(this);
    private final ServicePages pages = new ServicePages(this);

    private PlatformServer(int port) throws IOException {
        try {
            data = new JSONObject(read(PlatformServer.class.getResourceAsStream("data.json")));
        } catch (JSONException e) {
            throw new IOException("data.json: " + e.getMessage(), e);
        }
        social = new SocialData(data);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerApi(exchange);
            }
        });
        http.createContext("/iab/receipt", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerReceipt(exchange);
            }
        });
        http.createContext("/page/", pages);
        for (String command : new String[] {"/login_complete", "/sso_response", "/from_aff_app_launch"}) {
            http.createContext(command, pages);
        }
    }

    /** Starts a server on a free loopback port. */
    public static PlatformServer start() throws IOException {
        return start(0);
    }

    /** Starts a server on the loopback port, or on a free one for 0. */
    public static PlatformServer start(int port) throws IOException {
        PlatformServer server = new PlatformServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    private void answerApi(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            try {
                JSONObject request = new JSONObject(read(exchange.getRequestBody()));
                String userId = request.has("userId") ? request.getString("userId") : null;
                JSONObject params = request.optJSONObject("params");
                synchronized (this) {
                    answer.put("result", call(request.getString("method"),
                            params != null ? params : new JSONObject(), userId));
                }
            } catch (JSONException e) {
                throw new ApiError(400, "bad request: " + e.getMessage());
            }
        } catch (ApiError e) {
            try {
                answer.put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
            } catch (JSONException impossible) {
                throw new IOException(impossible);
            }
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    JSONObject call(String method, JSONObject params, String userId) throws ApiError, JSONException {
        switch (method) {
            case "auth.signInByDevice":
                return signInByDevice(params.getString("duid"));
            case "app.fireCustomEvent":
                return fireCustomEvent(params);
            case "bank.getBalance":
                return pages.balance(userId);
            case "remoteNotification.register":
            case "remoteNotification.send":
            case "remoteNotification.getEnabled":
            case "remoteNotification.setEnabled":
                return notifications.call(method, params, userId);
            default:
                return social.call(method, params, userId);
        }
    }

    /** The user bound to the device; an unknown device is bound to a new guest user. */
    private JSONObject signInByDevice(String duid) throws JSONException {
        JSONObject devices = data.getJSONObject("devices");
        if (!devices.has(duid)) {
            String guestId = "guest-" + (++guests);
            data.getJSONObject("users").put(guestId, new JSONObject().put("nickname", "Guest " + guests));
            devices.put(duid, guestId);
        }
        String userId = devices.getString(duid);
        return new JSONObject().put("userId", userId)
                .put("nickname", data.getJSONObject("users").getJSONObject(userId).optString("nickname"));
    }

    private JSONObject fireCustomEvent(JSONObject params) throws ApiError, JSONException {
        String eventId = params.optString("eventId");
        if (eventId.isEmpty()) {
            throw new ApiError(400, "eventId is empty");
        }
        events.add(new JSONObject().put("duid", params.optString("duid")).put("eventId", eventId));
        return new JSONObject().put("eventId", eventId);
    }

    /**
     * A receipt with signed data and a signature for a new order is recorded (102, not finished);
     * an order seen before gets 301; one without signed data or signature gets -1022.
     */
    private void answerReceipt(HttpExchange exchange) throws IOException {
        int code;
        try {
            JSONObject receipt = new JSONObject(read(exchange.getRequestBody()));
            String signedData = receipt.optString("signed_data");
            if (signedData.isEmpty() || receipt.optString("signature").isEmpty()) {
                code = -1022;
            } else {
                String orderId = new JSONObject(signedData).getString("orderId");
                synchronized (this) {
                    code = receipts.containsKey(orderId) ? 301 : 102;
                    receipts.put(orderId, receipt);
                }
            }
        } catch (JSONException e) {
            code = -1022;
        }
        send(exchange, 200, "application/json", "{\"result_code\": " + code + ", \"message\": \"receipt " + code + "\"}");
    }

    static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
