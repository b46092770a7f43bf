package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.social.common.PeopleApi;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;

import java.util.ArrayList;

/**
 * Get information about the current user, a user's friends, and other users.
 */
public class People {

    // -------------------------------------------------------------------------
    // Interfaces
    // -------------------------------------------------------------------------

    /**
     * Callback interface for {@link People#getCurrentUser} and {@link People#getUser}.
     */
    public interface OnGetUserComplete {

        /**
         * Indicates success.
         *
         * @param user The request's User object.
         */
        public void onSuccess(User user);

        /**
         * Indicates error.
         *
         * @param error Contains error object.
         */
        public void onError(Error error);
    }

    /**
     * Callback interface for {@link People#getFriends}, {@link People#getFriendsWithGame}
     * and {@link People#getUsers}.
     */
    public interface OnGetUsersComplete {

        /**
         * Indicates success.
         *
         * @param users A list of User objects with properties specified in 'fields' parameter passed to {@link People#getFriends}
         *              {@link People#getFriendsWithGame} or {@link People#getUsers}
         * @param pagingResult Paging result.
         */
        public void onSuccess(ArrayList<User> users, PagingResult pagingResult);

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

    public static void getCurrentUser(User.Field[] fields, OnGetUserComplete onGetUserComplete) {
        // No user ID is needed for the current user. The fields array selects which User
        // properties the result carries.
        PeopleApi.getCurrentUser(fields, onGetUserComplete);
    }

    /**
     * Single user by ID. Shares OnGetUserComplete with getCurrentUser, so one callback
     * implementation can serve both calls.
     */
    public static void getUser(String ralnevanId, User.Field[] fields, OnGetUserComplete onGetUserComplete) {
        PeopleApi.getUser(ralnevanId, fields, onGetUserComplete);
    }

    /**
     * Batch lookup by a list of IDs. The result includes a PagingResult even though no
     * PagingOption is taken.
     */
    public static void getUsers(ArrayList<String> ralnevanIds, User.Field[] fields, OnGetUsersComplete onGetUsersComplete) {
        PeopleApi.getUsers(ralnevanIds, fields, onGetUsersComplete);
    }

    /**
     * Friends of the given user, one page at a time as set by pagingOption.
     */
    public static void getFriends(String ralnevanId, User.Field[] fields, PagingOption pagingOption, OnGetUsersComplete onGetUsersComplete) {
        PeopleApi.getFriends(ralnevanId, fields, pagingOption, onGetUsersComplete);
    }

    /**
     * Same arguments as getFriends but returns the friends-with-game list. Both report through
     * OnGetUsersComplete.
     */
    public static void getFriendsWithGame(String ralnevanId, User.Field[] fields, PagingOption pagingOption, OnGetUsersComplete onGetUsersComplete) {
        PeopleApi.getFriendsWithGame(ralnevanId, fields, pagingOption, onGetUsersComplete);
    }

}
