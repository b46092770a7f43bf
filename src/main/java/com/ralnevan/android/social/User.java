package com.ralnevan.android.social;

import org.json.JSONObject;

/**
 * A platform user with the properties that were asked for; the others are null.
 */
public class User {

    /**
     * The user properties that can be asked for.
     */
    public static enum Field {
        ID("id"),
        NICKNAME("nickname"),
        THUMBNAIL_URL("thumbnailUrl"),
        ABOUT_ME("aboutMe");

        private String mKey;

        private Field(String key) {
            mKey = key;
        }

        /**
         * Returns the key string, e.g. THUMBNAIL_URL gives "thumbnailUrl".
         */
        public String getKey() {
            return mKey;
        }
    }

    private final String id;
    private final String nickname;
    private final String thumbnailUrl;
    private final String aboutMe;

    /**
     * Reads a user as the server answers it, by the keys of {@link Field}.
     */
    public User(JSONObject json) {
        id = json.optString(Field.ID.getKey(), null);
        nickname = json.optString(Field.NICKNAME.getKey(), null);
        thumbnailUrl = json.optString(Field.THUMBNAIL_URL.getKey(), null);
        aboutMe = json.optString(Field.ABOUT_ME.getKey(), null);
    }

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getAboutMe() {
        return aboutMe;
    }
}
