package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.social.common.LeaderboardApi;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;

import java.util.ArrayList;

/**
 * Implement APIs for retrieving information and updating scores on leaderboards.
 */
public class Leaderboard {

    // -------------------------------------------------------------------------
    // Enums
    // -------------------------------------------------------------------------

    /**
     * Fields that can be requested for leaderboards and scores.
     */
    public static enum Field {
        /**
         * Each constant carries the key returned by getKey(). Keys differ from constant names:
         * FORMAT maps to "scoreFormat" and PRECISION to "scorePrecision". So name() cannot stand
         * in for getKey().
         */
        ID("id"),
        APP_ID("appId"),
        TITLE("title"),
        FORMAT("scoreFormat"),
        PRECISION("scorePrecision"),
        ICON_URL("iconUrl"),
        ALLOW_LOWER_SCORE("allowLowerScore"),
        REVERSE("reverse"),
        DEFAULT_SCORE("defaultScore"),
        ARCHIVED("archived"),
        PUBLISHED("published"),
        UPDATED("updated"),
        USER_ID("userId"),
        VALUE("value"),
        DISPLAY_VALUE("displayValue"),
        RANK("rank");

        /**
         * Assigned only in the constructor; nothing in this enum changes it afterwards. Reordering
         * or renaming constants alters name() and ordinal() but not this key.
         */
        private String mKey;

        private Field(String key) {
            mKey = key;
        }

        /**
         * Returns the key string, e.g. DISPLAY_VALUE gives "displayValue".
         */
        public String getKey() {
            return mKey;
        }
    }

    // -------------------------------------------------------------------------
    // Interfaces
    // -------------------------------------------------------------------------

    /**
     * Callback interface for {@link Leaderboard#getLeaderboard}.
     */
    public interface OnGetLeaderboardComplete {

        /**
         * Indicates success.
         *
         * @param leaderboard The LeaderboardResponse object with properties specified in 'fields' parameter passed to getLeaderboard().
         */
        public void onSuccess(LeaderboardResponse leaderboard);

        /**
         * Indicates error.
         *
         * @param error Contains error object.
         */
        public void onError(Error error);
    }

    /**
     * Callback interface for {@link Leaderboard#getLeaderboards}.
     */
    public interface OnGetLeaderboardsComplete {

        /**
         * Indicates success.
         *
         * @param leaderboards A list of LeaderboardResponse objects with properties specified in 'fields' parameter passed to getLeaderboards().
         * @param pagingResult Paging result.
         */
        public void onSuccess(ArrayList<LeaderboardResponse> leaderboards, PagingResult pagingResult);

        /**
         * Indicates error.
         *
         * @param error Contains error object.
         */
        public void onError(Error error);
    }

    /**
     * Callback interface for {@link Leaderboard#getAllLeaderboards}.
     */
    public interface OnGetAllLeaderboardsComplete {

        /**
         * Indicates success.
         *
         * @param leaderboards A list of LeaderboardResponse objects with properties specified in 'fields' parameter passed to getAllLeaderboards().
         * @param pagingResult Paging result.
         */
        public void onSuccess(ArrayList<LeaderboardResponse> leaderboards, PagingResult pagingResult);

        /**
         * Indicates error.
         *
         * @param error Contains error object.
         */
        public void onError(Error error);
    }

    /**
     * Callback interface for {@link Leaderboard#getTopScoresList}.
     */
    public interface OnGetTopScoresListComplete {

        /**
         * Indicates success.
         *
         * @param leaderboardTopScores A list of LeaderboardTopScore objects with properties specified in 'fields' parameter passed to getTopScoresList().
         * @param pagingResult Paging result.
         */
        public void onSuccess(ArrayList<LeaderboardTopScore> leaderboardTopScores, PagingResult pagingResult);

        /**
         * Indicates error.
         *
         * @param error Contains error object.
         */
        public void onError(Error error);
    }

    /**
     * Callback interface for {@link Leaderboard#getFriendsScoresList}.
     */
    public interface OnGetFriendsScoresListComplete {

        /**
         * Indicates success.
         *
         * @param scores A list of LeaderboardTopScore objects with properties specified in 'fields' parameter passed to getFriendsScoresList().
         * @param pagingResult Paging result.
         */
        public void onSuccess(ArrayList<LeaderboardTopScore> scores, PagingResult pagingResult);

        /**
         * Indicates error.
         *
         * @param error Contains error object.
         */
        public void onError(Error error);
    }

    /**
     * Callback interface for {@link Leaderboard#getScore}.
     */
    public interface OnGetScoreComplete {

        /**
         * Indicates success.
         *
         * @param score The LeaderboardTopScore object with properties specified in 'fields' parameter passed to getScore().
         */
        public void onSuccess(LeaderboardTopScore score);

        /**
         * Indicates error.
         *
         * @param error Contains error object.
         */
        public void onError(Error error);
    }

    /**
     * Callback interface for {@link Leaderboard#updateCurrentUserScore}.
     */
    public interface OnUpdateCurrentUserScoreComplete {

        /**
         * Indicates success.
         *
         * @param score The updated LeaderboardTopScore object.
         */
        public void onSuccess(LeaderboardTopScore score);

        /**
         * Indicates error.
         *
         * @param error Contains error object.
         */
        public void onError(Error error);
    }

    /**
     * Callback interface for {@link Leaderboard#deleteCurrentUserScore}.
     */
    public interface OnDeleteCurrentUserScoreComplete {

        /**
         * Indicates success.
         */
        public void onSuccess();

        /**
         * Indicates error.
         *
         * @param error Contains error object.
         */
        public void onError(Error error);
    }


    // -------------------------------------------------------------------------
    // Public class methods
    // -------------------------------------------------------------------------

    public static void getLeaderboard(String id, Field[] fields, OnGetLeaderboardComplete onGetLeaderboardComplete){
        // Passes arguments to LeaderboardApi unchanged. The fields array selects which properties
        // the returned LeaderboardResponse carries.
        LeaderboardApi.getLeaderboard(id, fields, onGetLeaderboardComplete);
    }

    /**
     * Looks up several leaderboards by ID at once. The result comes with a PagingResult even
     * though this method takes no PagingOption.
     */
    public static void getLeaderboards(ArrayList<String> ids, Field[] fields, OnGetLeaderboardsComplete onGetLeaderboardsComplete){
        LeaderboardApi.getLeaderboards(ids, fields, onGetLeaderboardsComplete);
    }

    /**
     * No ID filter. Like getLeaderboards, the result is paged but no PagingOption can be passed.
     */
    public static void getAllLeaderboards(Field[] fields, OnGetAllLeaderboardsComplete onGetAllLeaderboardsComplete){
        LeaderboardApi.getAllLeaderboards(fields, onGetAllLeaderboardsComplete);
    }

    /**
     * Returns LeaderboardTopScore objects one page at a time, as shaped by pagingOption.
     */
    public static void getTopScoresList(String id, Field[] fields, PagingOption pagingOption, OnGetTopScoresListComplete onGetTopScoresListComplete){
        LeaderboardApi.getTopScoresList(id, fields, pagingOption, onGetTopScoresListComplete);
    }

    /**
     * Same shape as getTopScoresList but for the friends' scores list; it uses its own callback
     * type.
     */
    public static void getFriendsScoresList(String id, Field[] fields, PagingOption pagingOption, OnGetFriendsScoresListComplete onGetFriendsScoresListComplete){
        LeaderboardApi.getFriendsScoresList(id, fields, pagingOption, onGetFriendsScoresListComplete);
    }

    /**
     * Reads one score for the named user, whereas the update and delete methods act on the current
     * user only.
     */
    public static void getScore(String id, String ralnevanId, Field[] fields, OnGetScoreComplete onGetScoreComplete){
        LeaderboardApi.getScore(id, ralnevanId, fields, onGetScoreComplete);
    }

    /**
     * No user ID is passed because only the current user's score changes. The value is a double,
     * and success returns the resulting LeaderboardTopScore.
     */
    public static void updateCurrentUserScore(String id, double value, OnUpdateCurrentUserScoreComplete onUpdateCurrentUserScoreComplete){
        LeaderboardApi.updateCurrentUserScore(id, value, onUpdateCurrentUserScoreComplete);
    }

    /**
     * Current user only. Success carries no value, so callers learn only that the call completed.
     */
    public static void deleteCurrentUserScore(String id, OnDeleteCurrentUserScoreComplete onDeleteCurrentUserScoreComplete){
        LeaderboardApi.deleteCurrentUserScore(id, onDeleteCurrentUserScoreComplete);
    }

}
