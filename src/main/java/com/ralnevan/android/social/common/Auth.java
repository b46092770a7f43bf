package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.social.common.AuthApi;

/**
 * Authorize access tokens.
 */
public final class Auth {

    // -------------------------------------------------------------------------
    // Interfaces
    // -------------------------------------------------------------------------

    /**
     * Callback interface for {@link Auth#authorizeToken}.
     */
    public interface OnAuthorizeTokenComplete {

        /**
         * Indicates success.
         *
         * @param message Result of the authorization.
         */
        public void onSuccess(String message);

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

    public static void authorizeToken(String token, OnAuthorizeTokenComplete onAuthorizeTokenComplete){
        // Hands the token and callback to AuthApi unchanged. This method adds no check of its own
        // on either argument, and the outcome arrives only through the callback.
        AuthApi.authorizeToken(token, onAuthorizeTokenComplete);
    }

}
