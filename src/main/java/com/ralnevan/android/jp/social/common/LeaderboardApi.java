/*
 * Wraps the server's leaderboard methods: reading leaderboards and their scores, and writing or
 * deleting the signed-in user's score. Every public method builds an anonymous SocialRequest and
 * posts a method name with its parameters. On an answer it converts the JSON into
 * LeaderboardResponse or LeaderboardTopScore objects for the matching callback, and errors go
 * unchanged to onError. Three private helpers are shared: leaderboards and scores read arrays out
 * of a result, and keys turns a Field array into the field names sent as "fields".
 */
package com.ralnevan.android.jp.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The server calls behind {@link Leaderboard}.
 */
public final class LeaderboardApi {
    private LeaderboardApi() {}

    public static void getLeaderboard(String id, Leaderboard.Field[] fields,
                                      final Leaderboard.OnGetLeaderboardComplete onComplete) {
        new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) throws JSONException {
                // The single leaderboard is built from the result's "leaderboard" object.
                onComplete.onSuccess(new LeaderboardResponse(result.getJSONObject("leaderboard")));
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        }.post("leaderboard.getLeaderboard", "id", id, "fields", keys(fields));
    }

    public static void getLeaderboards(ArrayList<String> ids, Leaderboard.Field[] fields,
                                       final Leaderboard.OnGetLeaderboardsComplete onComplete) {
        new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) throws JSONException {
                // No paging option is sent, yet the result must carry a "paging" object, because
                // pagingResult reads it and throws JSONException when it is missing.
                onComplete.onSuccess(leaderboards(result), pagingResult(result));
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        }.post("leaderboard.getLeaderboards", "ids", new JSONArray(ids), "fields", keys(fields));
    }

    public static void getAllLeaderboards(Leaderboard.Field[] fields,
                                          final Leaderboard.OnGetAllLeaderboardsComplete onComplete) {
        new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) throws JSONException {
                onComplete.onSuccess(leaderboards(result), pagingResult(result));
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        }.post("leaderboard.getAllLeaderboards", "fields", keys(fields));
    }

    /**
     * pagingOption goes out as an object of start and count, so start 1 and count 10 gives
     * "paging":{"start":1,"count":10}. A null option leaves "paging" out of the request.
     */
    public static void getTopScoresList(String id, Leaderboard.Field[] fields, PagingOption pagingOption,
                                        final Leaderboard.OnGetTopScoresListComplete onComplete) {
        new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) throws JSONException {
                onComplete.onSuccess(scores(result), pagingResult(result));
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        }.post("leaderboard.getTopScoresList", "id", id, "fields", keys(fields), "paging", pagingOption);
    }

    /**
     * The scores of the signed-in user's friends, ranked among them.
     */
    public static void getFriendsScoresList(String id, Leaderboard.Field[] fields, PagingOption pagingOption,
                                            final Leaderboard.OnGetFriendsScoresListComplete onComplete) {
        new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) throws JSONException {
                // Read the same way as getTopScoresList: the scores array plus the page the server
                // answers.
                onComplete.onSuccess(scores(result), pagingResult(result));
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        }.post("leaderboard.getFriendsScoresList", "id", id, "fields", keys(fields), "paging", pagingOption);
    }

    /**
     * ralnevanId is sent under the key "userId", and a null id leaves that key out of the request.
     */
    public static void getScore(String id, String ralnevanId, Leaderboard.Field[] fields,
                                final Leaderboard.OnGetScoreComplete onComplete) {
        new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) throws JSONException {
                // The answer's single "score" object becomes one LeaderboardTopScore.
                onComplete.onSuccess(new LeaderboardTopScore(result.getJSONObject("score")));
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        }.post("leaderboard.getScore", "id", id, "userId", ralnevanId, "fields", keys(fields));
    }

    /**
     * The server keeps the better of the new and the old score unless the leaderboard allows a
     * lower one, and answers the score it keeps.
     */
    public static void updateCurrentUserScore(String id, double value,
                                              final Leaderboard.OnUpdateCurrentUserScoreComplete onComplete) {
        new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) throws JSONException {
                onComplete.onSuccess(new LeaderboardTopScore(result.getJSONObject("score")));
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        }.post("leaderboard.updateCurrentUserScore", "id", id, "value", value);
    }

    public static void deleteCurrentUserScore(String id, final Leaderboard.OnDeleteCurrentUserScoreComplete onComplete) {
        new SocialRequest(onComplete) {
            // No key of the result is read and onSuccess takes no arguments, so a malformed answer
            // cannot make this call fail.
            @Override
            void onResult(JSONObject result) {
                onComplete.onSuccess();
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        }.post("leaderboard.deleteCurrentUserScore", "id", id);
    }

    /**
     * Builds one LeaderboardResponse per element of the result's "leaderboards" array, in the
     * server's order. An empty array gives an empty list, while a missing array or a non-object
     * element throws JSONException.
     */
    private static ArrayList<LeaderboardResponse> leaderboards(JSONObject result) throws JSONException {
        JSONArray array = result.getJSONArray("leaderboards");
        ArrayList<LeaderboardResponse> leaderboards = new ArrayList<LeaderboardResponse>();
        for (int i = 0; i < array.length(); i++) {
            leaderboards.add(new LeaderboardResponse(array.getJSONObject(i)));
        }
        return leaderboards;
    }

    /**
     * Same as leaderboards, but for the "scores" array and LeaderboardTopScore; both score-list
     * calls use it.
     */
    private static ArrayList<LeaderboardTopScore> scores(JSONObject result) throws JSONException {
        JSONArray array = result.getJSONArray("scores");
        ArrayList<LeaderboardTopScore> scores = new ArrayList<LeaderboardTopScore>();
        for (int i = 0; i < array.length(); i++) {
            scores.add(new LeaderboardTopScore(array.getJSONObject(i)));
        }
        return scores;
    }

    /** The fields' keys; null (all fields) for null. */
    private static JSONArray keys(Leaderboard.Field[] fields) {
        if (fields == null) {
            return null;
        }
        // An empty fields array still yields an empty JSONArray, which is sent, whereas null
        // leaves "fields" out.
        JSONArray keys = new JSONArray();
        for (Leaderboard.Field field : fields) {
            // Each Field adds the key it reports, in the array's order; a Field listed twice is
            // sent twice.
            keys.put(field.getKey());
        }
        return keys;
    }
}
