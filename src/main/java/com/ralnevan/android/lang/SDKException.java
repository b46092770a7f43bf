package com.ralnevan.android.lang;

/**
 * Thrown when an SDK facility is used before Ralnevan.initialize() has set it up.
 */
public class SDKException extends Exception {
    private static final long serialVersionUID = 1L;

    public SDKException(String message) {
        super(message);
    }
}
