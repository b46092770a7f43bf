package com.ralnevan.android;

import com.ralnevan.android.utils.ErrorMap;

/**
 * An error reported to a caller's callback: an ErrorMap code, its description and the cause.
 */
public class Error {
    private final int code;
    private final Throwable cause;

    public Error(int code) {
        this(code, null);
    }

    public Error(int code, Throwable cause) {
        this.code = code;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        String description = ErrorMap.getDescription(code);
        if (cause != null && cause.getMessage() != null) {
            description = description + " (" + cause.getMessage() + ")";
        }
        return description;
    }
}
