package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.social.common.BlacklistApi;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;

import java.util.ArrayList;

/**
 * Check blacklist entries between users.
 */
public final class Blacklist {

    // -------------------------------------------------------------------------
    // Interfaces
    // -------------------------------------------------------------------------

    /**
     * Callback interface for {@link Blacklist#checkBlacklist}.
     */
    public interface OnCheckBlacklistComplete {

        /**
         * Indicates success.
         *
         * @param blacklist The blacklisted user IDs.
         * @param pagingResult Paging result.
         */
        public void onSuccess(ArrayList<String> blacklist, PagingResult pagingResult);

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

    public static void checkBlacklist(String ralnevanId, String targetRalnevanId, PagingOption pagingOption,
                                         OnCheckBlacklistComplete onCheckBlacklistComplete){
        // Forwards both user IDs, the paging option and the callback to BlacklistApi unchanged. A
        // successful result carries the blacklisted user IDs together with a PagingResult, so
        // callers page with pagingOption.
        BlacklistApi.checkBlacklist(ralnevanId, targetRalnevanId, pagingOption, onCheckBlacklistComplete);
    }
    
}
