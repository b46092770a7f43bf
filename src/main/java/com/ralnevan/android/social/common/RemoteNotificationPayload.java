package com.ralnevan.android.social.common;

import android.content.Intent;

import com.ralnevan.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A remote notification's content: its message and its extras. In an intent they are the string
 * extras "message" and "extras", the latter a JSON object of strings.
 */
public class RemoteNotificationPayload {
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    private String message;
    private final Map<String, String> extras = new HashMap<String, String>();

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the extras, which the caller may change
     */
    public Map<String, String> getExtras() {
        return extras;
    }

    /**
     * Reads a payload from {"message": ..., "extras": {...}}.
     */
    public static RemoteNotificationPayload fromJson(JSONObject json) {
        RemoteNotificationPayload payload = new RemoteNotificationPayload();
        payload.message = json.optString(KEY_MESSAGE, null);
        JSONObject extras = json.optJSONObject(KEY_EXTRAS);
        if (extras != null) {
            Iterator<String> keys = extras.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                payload.extras.put(key, extras.optString(key));
            }
        }
        return payload;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put(KEY_MESSAGE, message).put(KEY_EXTRAS, new JSONObject(extras));
    }

    /**
     * Reads a payload from an intent's extras.
     */
    public static RemoteNotificationPayload fromIntent(Intent intent) {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_MESSAGE, intent.getStringExtra(KEY_MESSAGE));
            String extras = intent.getStringExtra(KEY_EXTRAS);
            if (extras != null) {
                json.put(KEY_EXTRAS, new JSONObject(extras));
            }
        } catch (JSONException e) {
            Logger.warn("RemoteNotificationPayload", "unreadable extras: " + e.getMessage());
        }
        return fromJson(json);
    }

    /**
     * Puts the payload into an intent's extras.
     */
    public void putInto(Intent intent) {
        intent.putExtra(KEY_MESSAGE, message);
        intent.putExtra(KEY_EXTRAS, new JSONObject(extras).toString());
    }
}
