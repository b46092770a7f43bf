/*
 * Sends a token to the server for the signed-in user through one SocialRequest, passing the
 * server's "message" string to onSuccess and any failure to onError.
 */
package com.ralnevan.android.jp.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.common.Auth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server call behind {@link Auth}.
 */
public final class AuthApi {
    private AuthApi() {}

    /**
     * Authorizes the token for the signed-in user.
     */
    public static void authorizeToken(String token, final Auth.OnAuthorizeTokenComplete onComplete) {
        new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) throws JSONException {
                // A result without "message" throws JSONException and ends in onError instead of
                // onSuccess.
                onComplete.onSuccess(result.getString("message"));
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        }.post("auth.authorizeToken", "token", token);
    }
}
