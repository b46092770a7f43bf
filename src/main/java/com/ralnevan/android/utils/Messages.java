package com.ralnevan.android.utils;

/**
 * User-facing messages. The key is the message text; with no other translation shipped it is
 * returned as it is.
 */
public final class Messages {
    private Messages() {}

    public static String getMessage(String key) {
        return key;
    }
}
