/*
 * Moves the signed-in user's key-value entries for the game between the app and the server: it
 * reads chosen keys, writes a map and deletes keys. Each method builds an anonymous SocialRequest.
 * Its onResult turns the server's JSON into plain Java values for the matching Appdata callback,
 * and its onError passes failures straight on. post then sends the method name with a single
 * parameter.
 */
package com.ralnevan.android.jp.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.common.Appdata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The server calls behind {@link Appdata}: the signed-in user's entries for the game.
 */
public final class AppdataApi {
    private AppdataApi() {}

    public static void getEntries(ArrayList<String> keys, final Appdata.OnGetEntriesComplete onComplete) {
        new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) throws JSONException {
                // A result without an "entries" object throws JSONException, which SocialRequest
                // reports through onFailure as a network error instead of calling onSuccess.
                JSONObject json = result.getJSONObject("entries");
                HashMap<String, String> entries = new HashMap<String, String>();
                Iterator<String> names = json.keys();
                while (names.hasNext()) {
                    String key = names.next();
                    entries.put(key, json.getString(key));
                }
                onComplete.onSuccess(entries);
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        }.post("appdata.getEntries", "keys", new JSONArray(keys));
    }

    public static void updateEntries(HashMap<String, String> entries, final Appdata.OnUpdateEntriesComplete onComplete) {
        new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) throws JSONException {
                // The server answers with the keys it wrote, which SocialRequest.strings reads
                // into a list of strings.
                onComplete.onSuccess(strings(result.getJSONArray("keys")));
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        }.post("appdata.updateEntries", "entries", new JSONObject(entries));
    }

    public static void deleteEntries(ArrayList<String> keys, final Appdata.OnDeleteEntriesComplete onComplete) {
        new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) throws JSONException {
                // As in updateEntries, onSuccess gets the keys the server reports, not the list
                // this call sent.
                onComplete.onSuccess(strings(result.getJSONArray("keys")));
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        }.post("appdata.deleteEntries", "keys", new JSONArray(keys));
    }
}
