/*
 * Holds the dialog helper that initialize registers. getDialogHelper throws SDKException until
 * registerDialogHelper has run, and the volatile field makes a registration visible across
 * threads.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

import platform.AlertDialogHelper;

/**
 * Hands out the helpers that Ralnevan.initialize() registers.
 */
public final class ServiceLocator {
    private static volatile AlertDialogHelper dialogHelper = null;

    private ServiceLocator() {}

    public static AlertDialogHelper getDialogHelper() throws SDKException {
        if (dialogHelper == null) {
            throw new SDKException("Ralnevan is not initialized. Call Ralnevan.initialize() first.");
        }
        return dialogHelper;
    }

    static void registerDialogHelper(AlertDialogHelper helper) {
        dialogHelper = helper;
    }
}
