/*
 * The stand-in's remote notifications: registration ids and the enabled flag per user, and the
 * notifications sent. Nothing is delivered; tests read what was kept.
 */
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteNotifications {
    private final PlatformServer server;

    /** Registration ids by user. */
    public final Map<String, List<String>> registrations = new HashMap<String, List<String>>();
    /** Notifications sent, each {"id", "recipientId", "payload"}. */
    public final List<JSONObject> sent = new ArrayList<JSONObject>();
    private final Map<String, Boolean> enabled = new HashMap<String, Boolean>();

    RemoteNotifications(PlatformServer server) {
        this.server = server;
    }

    JSONObject call(String method, JSONObject params, String userId) throws PlatformServer.ApiError, JSONException {
        if (userId == null) {
            throw new PlatformServer.ApiError(401, "no user signed in");
        }
        switch (method) {
            case "remoteNotification.register":
                if (!registrations.containsKey(userId)) {
                    registrations.put(userId, new ArrayList<String>());
                }
                registrations.get(userId).add(params.getString("registrationId"));
                return new JSONObject();
            case "remoteNotification.send":
                return send(params.optString("recipientId"), params.optJSONObject("payload"));
            case "remoteNotification.getEnabled":
                return new JSONObject().put("enabled", !Boolean.FALSE.equals(enabled.get(userId)));
            case "remoteNotification.setEnabled":
                enabled.put(userId, params.getBoolean("enabled"));
                return new JSONObject();
            default:
                throw new PlatformServer.ApiError(404, "unknown method " + method);
        }
    }

    private JSONObject send(String recipientId, JSONObject payload) throws PlatformServer.ApiError, JSONException {
        if (!server.data.getJSONObject("users").has(recipientId)) {
            throw new PlatformServer.ApiError(404, "unknown recipient " + recipientId);
        }
        if (payload == null || payload.optString("message").isEmpty()) {
            throw new PlatformServer.ApiError(400, "the payload has no message");
        }
        JSONObject notification = new JSONObject().put("id", "n-" + (sent.size() + 1))
                .put("recipientId", recipientId).put("payload", payload);
        sent.add(notification);
        return notification;
    }
}
