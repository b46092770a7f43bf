package com.ralnevan.android.network;

import com.ralnevan.android.Error;

import org.json.JSONObject;

/**
 * Receives the answer to one HttpClient request, on the main thread.
 */
public abstract class JsonResponseHandler {
    /** The caller's callback that this handler answers. */
    protected final Object callback;

    public JsonResponseHandler(final Object callback) {
        this.callback = callback;
    }

    /** The server answered with a result. */
    public abstract void onServerResult(JSONObject result);

    /** The server answered with an error. */
    public abstract void onServerError(Error error, JSONObject response);

    /** No answer could be read: the server is unreachable or answered something unreadable. */
    public abstract void onFailure(Throwable error, String content);
}
