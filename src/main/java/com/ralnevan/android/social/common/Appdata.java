package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.social.common.AppdataApi;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Read, update and delete application data entries by key.
 */
public final class Appdata {

    // -------------------------------------------------------------------------
    // Interfaces
    // -------------------------------------------------------------------------

    /**
     * Callback interface for {@link Appdata#getEntries}.
     */
    public interface OnGetEntriesComplete {

        /**
         * Indicates success.
         *
         * @param entries The requested entries, keyed by their keys.
         */
        public void onSuccess(HashMap<String, String> entries);

        /**
         * Indicates error.
         *
         * @param error Contains error object.
         */
        public void onError(Error error);
    }

    /**
     * Callback interface for {@link Appdata#updateEntries}.
     */
    public interface OnUpdateEntriesComplete {

        /**
         * Indicates success.
         *
         * @param entries List of identifiers for modified records.
         */
        public void onSuccess(ArrayList<String> entries);

        /**
         * Indicates error.
         *
         * @param error Contains error object.
         */
        public void onError(Error error);
    }

    /**
     * Callback interface for {@link Appdata#deleteEntries}.
     */
    public interface OnDeleteEntriesComplete {

        /**
         * Indicates success.
         *
         * @param entries List of identifiers for deleted records.
         */
        public void onSuccess(ArrayList<String> entries);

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

    public static void getEntries(ArrayList<String> entries, OnGetEntriesComplete onGetEntriesComplete){
        // Passes the key list and callback to AppdataApi unchanged. Results reach the caller only
        // through the callback, never as a return value.
        AppdataApi.getEntries(entries, onGetEntriesComplete);
    }
    
    /**
     * Forwards the key-to-value map to AppdataApi unchanged. Success reports a list of identifiers
     * for the modified records, not the map that was sent.
     */
    public static void updateEntries(HashMap<String, String> entries, OnUpdateEntriesComplete onUpdateEntriesComplete){
        AppdataApi.updateEntries(entries, onUpdateEntriesComplete);
    }

    /**
     * Delegates to AppdataApi. Success reports identifiers of the deleted records.
     */
    public static void deleteEntries(ArrayList<String> entries, OnDeleteEntriesComplete onDeleteEntriesComplete){
        AppdataApi.deleteEntries(entries, onDeleteEntriesComplete);
    }

}
