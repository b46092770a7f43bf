/*
 * Stand-in for the SDK platform's server, which can't be had here: a small HTTP server on
 * loopback, in memory, seeded from data.json beside it. It answers the SDK's one request form,
 * a POST to /api of {"method": name, "params": {...}, "userId": signed-in user}, with
 * {"result": {...}} or {"error": {"code": c, "message": m}}. Tests and the example start it
 * in-process and hand its address to Ralnevan.initialize.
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
import java.util.List;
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
    private int guests = 0;

    /** Custom events recorded by app.fireCustomEvent, each {"duid", "eventId"}. */
    public final List<JSONObject> events = new ArrayList<JSONObject>();
    /** Remote notifications: registrations and notifications sent. */
    public final RemoteNotifications notifications = new RemoteNotifications(this);
    private final ServicePages pages = new ServicePages(this);

    private PlatformServer() throws IOException {
        try {
            data = new JSONObject(read(PlatformServer.class.getResourceAsStream("data.json")));
        } catch (JSONException e) {
            throw new IOException("data.json: " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerApi(exchange);
            }
        });
        http.createContext("/page/", pages);
    }

    /** Starts a server on a free loopback port. */
    public static PlatformServer start() throws IOException {
        PlatformServer server = new PlatformServer();
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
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
                throw new ApiError(404, "unknown method " + method);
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
