/*
 * Asks the server whether a text is profane and passes the answer's "profane" boolean to
 * onSuccess, or the failure to onError.
 */
package com.ralnevan.android.jp.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.common.Profanity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server call behind {@link Profanity}.
 */
public final class ProfanityApi {
    private ProfanityApi() {}

    public static void checkProfanity(String text, final Profanity.OnCheckProfanityComplete onComplete) {
        new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) throws JSONException {
                // getBoolean throws when "profane" is missing, so a malformed answer reaches
                // onError instead of defaulting to false.
                onComplete.onSuccess(result.getBoolean("profane"));
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        }.post("profanity.checkProfanity", "text", text);
    }
}
