package com.ralnevan.android.lang;

/**
 * Thrown when an SDK facility is used before Ralnevan.initialize() has set it up, or when it has
 * nothing to work on, such as a dialog with no activity to show it on.
 */
public class SDKException extends Exception {
    private static final long serialVersionUID = 1L;

    public SDKException(String message) {
        super(message);
    }
}
