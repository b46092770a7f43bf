package util;

import com.ralnevan.android.utils.Logger;

/**
 * Debug lines of the billing code, over the SDK's Logger.
 */
public final class DebugLog {
    private DebugLog() {}

    public static void log(String tag, String message) {
        Logger.debug(tag, message);
    }
}
