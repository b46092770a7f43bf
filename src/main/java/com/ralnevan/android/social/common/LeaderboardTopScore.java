package com.ralnevan.android.social.common;

import com.ralnevan.android.social.common.Leaderboard.Field;

import org.json.JSONObject;

/**
 * A user's score on a leaderboard with the properties that were asked for; the others are
 * null or 0.
 */
public class LeaderboardTopScore {
    private final String userId;
    private final double value;
    private final String displayValue;
    private final int rank;

    /**
     * Reads a score as the server answers it, by the keys of {@link Leaderboard.Field}.
     */
    public LeaderboardTopScore(JSONObject json) {
        userId = json.optString(Field.USER_ID.getKey(), null);
        value = json.optDouble(Field.VALUE.getKey(), 0);
        displayValue = json.optString(Field.DISPLAY_VALUE.getKey(), null);
        rank = json.optInt(Field.RANK.getKey());
    }

    public String getUserId() {
        return userId;
    }

    public double getValue() {
        return value;
    }

    /**
     * The value as the leaderboard shows it, by its format and precision.
     */
    public String getDisplayValue() {
        return displayValue;
    }

    /**
     * The place in the list, from 1.
     */
    public int getRank() {
        return rank;
    }
}
