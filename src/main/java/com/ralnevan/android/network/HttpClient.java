/*
 * Sends one named call to the SDK's server and hands its answer to a JsonResponseHandler. post
 * builds the {"method","params"} body on the caller's thread. A pooled worker then waits for any
 * sign-in under way, adds the user's id when withUser is set, posts through postJson and parses
 * the reply. Every outcome in the worker reaches the handler through onMainThread, so
 * onServerResult, onServerError and worker failures run on the main looper. postJson is public and
 * can also be used alone as a blocking call.
 */
package com.ralnevan.android.network;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.Error;
import com.ralnevan.android.utils.Logger;

import common.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's one request form: a POST of JSON {"method": name, "params": {...}} to the server,
 * carrying the signed-in user's id when asked to and someone is signed in. The request runs off
 * the main thread, where it first waits for a sign-in under way to end, and the handler is called
 * on the main thread.
 */
public class HttpClient {
    /**
     * A cached pool starts threads as requests need them and reuses idle ones, so a slow call does
     * not hold up the others.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Used for the wait for sign-in, the connect and each read, each capped on its own, so one
     * call can take well over 15 seconds in all.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final String url;
    private final boolean withUser;

    public HttpClient(final String url, final boolean withUser) {
        this.url = url;
        this.withUser = withUser;
    }

    public void post(final String method, final JSONObject params, final JsonResponseHandler handler) {
        // The body is built before the worker starts, so a body that cannot be formed fails at
        // once: onFailure then runs on the caller's own thread, not the main thread. Null params
        // become an empty object.
        final JSONObject request = new JSONObject();
        try {
            request.put("method", method);
            request.put("params", params != null ? params : new JSONObject());
        } catch (JSONException e) {
            handler.onFailure(e, null);
            return;
        }
        Logger.debug("HttpClient", "post " + method + " to " + url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String content = null;
                try {
                    // With withUser false nothing is awaited. With no sign-in pending the wait
                    // returns at once. If the wait times out or the sign-in failed, current is
                    // null and the request goes out without userId.
                    UserSession user = withUser ? UserSession.awaitSignIn(TIMEOUT_MILLIS) : null;
                    if (user != null) {
                        request.put("userId", user.userId);
                    }
                    content = postJson(url, request.toString());
                    // A reply that is not a JSON object, or that has neither "error" nor a
                    // "result" object, throws JSONException and ends in onFailure with the raw
                    // content.
                    final JSONObject response = new JSONObject(content);
                    final JSONObject error = response.optJSONObject("error");
                    if (error != null) {
                        // A missing or non-numeric "code" gives 0.
                        final Error sdkError = new Error(error.optInt("code"));
                        onMainThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.onServerError(sdkError, response);
                            }
                        });
                    } else {
                        final JSONObject result = response.getJSONObject("result");
                        onMainThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.onServerResult(result);
                            }
                        });
                    }
                } catch (final IOException e) {
                    // content is null when no answer was read, and holds the reply text when only
                    // the parsing failed.
                    failed(handler, e, content);
                } catch (final JSONException e) {
                    failed(handler, e, content);
                }
            }
        });
    }

    private static void failed(final JsonResponseHandler handler, final Throwable error, final String content) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                handler.onFailure(error, content);
            }
        });
    }

    private static void onMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Posts a JSON body to the address and returns the answer's body, waiting for it.
     *
     * @throws IOException when no answer could be read
     */
    public static String postJson(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Codes of 400 and above are read from the error stream, so a server error body such
            // as {"error":{...}} still reaches the caller.
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode() + " with no body");
            }
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                return buffer.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
