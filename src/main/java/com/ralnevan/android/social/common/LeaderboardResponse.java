package com.ralnevan.android.social.common;

import com.ralnevan.android.social.common.Leaderboard.Field;

import org.json.JSONObject;

/**
 * A leaderboard with the properties that were asked for; the others are null, 0 or false.
 */
public class LeaderboardResponse {
    private final String id;
    private final String appId;
    private final String title;
    private final String format;
    private final int precision;
    private final String iconUrl;
    private final boolean allowLowerScore;
    private final boolean reverse;
    private final double defaultScore;
    private final boolean archived;
    private final String published;
    private final String updated;

    /**
     * Reads a leaderboard as the server answers it, by the keys of {@link Leaderboard.Field}.
     */
    public LeaderboardResponse(JSONObject json) {
        id = json.optString(Field.ID.getKey(), null);
        appId = json.optString(Field.APP_ID.getKey(), null);
        title = json.optString(Field.TITLE.getKey(), null);
        format = json.optString(Field.FORMAT.getKey(), null);
        precision = json.optInt(Field.PRECISION.getKey());
        iconUrl = json.optString(Field.ICON_URL.getKey(), null);
        allowLowerScore = json.optBoolean(Field.ALLOW_LOWER_SCORE.getKey());
        reverse = json.optBoolean(Field.REVERSE.getKey());
        defaultScore = json.optDouble(Field.DEFAULT_SCORE.getKey(), 0);
        archived = json.optBoolean(Field.ARCHIVED.getKey());
        published = json.optString(Field.PUBLISHED.getKey(), null);
        updated = json.optString(Field.UPDATED.getKey(), null);
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * How scores are shown, e.g. "numeric" or "time".
     */
    public String getFormat() {
        return format;
    }

    /**
     * How many decimals a shown score has.
     */
    public int getPrecision() {
        return precision;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Whether a new score replaces the user's score even when it is worse.
     */
    public boolean isAllowLowerScore() {
        return allowLowerScore;
    }

    /**
     * Whether lower scores rank first.
     */
    public boolean isReverse() {
        return reverse;
    }

    public double getDefaultScore() {
        return defaultScore;
    }

    public boolean isArchived() {
        return archived;
    }

    public String getPublished() {
        return published;
    }

    public String getUpdated() {
        return updated;
    }
}
