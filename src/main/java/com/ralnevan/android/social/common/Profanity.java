package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.social.common.ProfanityApi;

/**
 * Check if text contains any profanity.
 */
public final class Profanity {

    // -------------------------------------------------------------------------
    // Interfaces
    // -------------------------------------------------------------------------
    
    /**
     * Callback interface for {@link Profanity#checkProfanity}.
     */
    public interface OnCheckProfanityComplete {

        /**
         * Indicates success.
         *
         * @param isProfane 'true' if text contains profanity, 'false' otherwise.
         */
        public void onSuccess(boolean isProfane);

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
    
    public static void checkProfanity(String text, OnCheckProfanityComplete onCheckProfanityComplete){
        // Passes the text to ProfanityApi unchanged. onSuccess(true) means the text was judged
        // profane. A failed check arrives through onError, not as false.
        ProfanityApi.checkProfanity(text, onCheckProfanityComplete);
    }
}
