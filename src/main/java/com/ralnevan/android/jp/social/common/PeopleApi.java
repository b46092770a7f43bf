/*
 * Reads users from the server: the signed-in user, one or several users by id, and a user's
 * friends or friends who also play the game. The public methods only choose a method name and its
 * parameters. The response handling lives in two shared factories: user reads one User and users
 * reads a paged list. Each call gets a fresh SocialRequest from one of them before post.
 */
package com.ralnevan.android.jp.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.People;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The server calls behind {@link People}.
 */
public final class PeopleApi {
    private PeopleApi() {}

    public static void getCurrentUser(User.Field[] fields, People.OnGetUserComplete onComplete) {
        user(onComplete).post("people.getCurrentUser", "fields", keys(fields));
    }

    public static void getUser(String ralnevanId, User.Field[] fields, People.OnGetUserComplete onComplete) {
        user(onComplete).post("people.getUser", "id", ralnevanId, "fields", keys(fields));
    }

    /**
     * The list is read through users, so the answer must carry a "paging" object even though this
     * call sends no paging option.
     */
    public static void getUsers(ArrayList<String> ralnevanIds, User.Field[] fields, People.OnGetUsersComplete onComplete) {
        users(onComplete).post("people.getUsers", "ids", new JSONArray(ralnevanIds), "fields", keys(fields));
    }

    public static void getFriends(String ralnevanId, User.Field[] fields, PagingOption pagingOption,
                                  People.OnGetUsersComplete onComplete) {
        users(onComplete).post("people.getFriends", "id", ralnevanId, "fields", keys(fields), "paging", pagingOption);
    }

    public static void getFriendsWithGame(String ralnevanId, User.Field[] fields, PagingOption pagingOption,
                                          People.OnGetUsersComplete onComplete) {
        users(onComplete).post("people.getFriendsWithGame", "id", ralnevanId, "fields", keys(fields),
                "paging", pagingOption);
    }

    /**
     * Builds a request that turns the result's "user" object into a User. A new instance is made
     * for each call, because a SocialRequest keeps the method it last posted.
     */
    private static SocialRequest user(final People.OnGetUserComplete onComplete) {
        return new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) throws JSONException {
                onComplete.onSuccess(new User(result.getJSONObject("user")));
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        };
    }

    private static SocialRequest users(final People.OnGetUsersComplete onComplete) {
        return new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) throws JSONException {
                // Users keep the server's order; an empty array gives an empty list, which is
                // passed on with its page.
                JSONArray array = result.getJSONArray("users");
                ArrayList<User> users = new ArrayList<User>();
                for (int i = 0; i < array.length(); i++) {
                    users.add(new User(array.getJSONObject(i)));
                }
                onComplete.onSuccess(users, pagingResult(result));
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        };
    }

    /** The fields' keys; null (all fields) for null. */
    private static JSONArray keys(User.Field[] fields) {
        if (fields == null) {
            return null;
        }
        // Works like LeaderboardApi.keys but for User.Field: an empty array is sent as [], and
        // null leaves "fields" out.
        JSONArray keys = new JSONArray();
        for (User.Field field : fields) {
            keys.put(field.getKey());
        }
        return keys;
    }
}
