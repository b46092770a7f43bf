/*
 * Maps error codes to text for display. The fixed codes are filled in once when the class loads
 * and are only read afterwards.
 */
package com.ralnevan.android.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's error codes and their descriptions. Codes below 1000 are the server's answers.
 */
public final class ErrorMap {
    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int NOT_FOUND = 404;
    public static final int NETWORK_UNAVAILABLE = 1001;
    public static final int RALNEVAN_NOT_INITIALIZED = 1002;

    /**
     * Keys are the constants above. A new code needs both a constant and a put below to get its
     * own text.
     */
    private static final Map<Integer, String> descriptions = new HashMap<Integer, String>();

    static {
        descriptions.put(BAD_REQUEST, "Bad request.");
        descriptions.put(UNAUTHORIZED, "The user is not signed in.");
        descriptions.put(NOT_FOUND, "Not found.");
        descriptions.put(NETWORK_UNAVAILABLE, "The network is unavailable.");
        descriptions.put(RALNEVAN_NOT_INITIALIZED, "Ralnevan is not initialized. Call Ralnevan.initialize() first.");
    }

    /**
     * No instances; only the static members are used.
     */
    private ErrorMap() {}

    public static String getDescription(int code) {
        String description = descriptions.get(code);
        // A code not in the map still gives a message; for example, 500 gives "Unknown error
        // 500.".
        return description != null ? description : "Unknown error " + code + ".";
    }
}
