package billing;

import com.ralnevan.android.utils.Logger;

/**
 * Tracks the steps of a purchase: one log line per event, with the purchase's tracking id.
 */
public final class BillingTracker {
    /** The id of the purchase being tracked, given by the game to purchaseItem. */
    public static volatile String trackingId = "";

    private BillingTracker() {}

    public static void track(String event) {
        track(trackingId, event, "");
    }

    public static void track(String id, String event, String details) {
        Logger.info("BillingTracker", "[" + id + "] " + event + (details == null || details.isEmpty() ? "" : ": " + details));
    }
}
