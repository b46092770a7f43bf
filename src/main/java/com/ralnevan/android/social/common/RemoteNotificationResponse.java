package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * The server's answer for a sent remote notification: its id, its recipient and its payload.
 */
public class RemoteNotificationResponse {
    private final String id;
    private final String recipientId;
    private final RemoteNotificationPayload payload;

    /**
     * @param result the server's result, {"id", "recipientId", "payload"}
     */
    public RemoteNotificationResponse(JSONObject result) {
        id = result.optString("id");
        recipientId = result.optString("recipientId");
        JSONObject json = result.optJSONObject("payload");
        payload = RemoteNotificationPayload.fromJson(json != null ? json : new JSONObject());
    }

    public String getId() {
        return id;
    }

    public String getRecipientId() {
        return recipientId;
    }

    public RemoteNotificationPayload getPayload() {
        return payload;
    }
}
