package common;

import com.ralnevan.android.utils.Logger;

/**
 * Traces a labelled value under a tag, over the SDK's Logger.
 */
public final class TraceLog {
    private TraceLog() {}

    public static void log(String label, String value, String tag) {
        Logger.debug(tag, label + value);
    }
}
