/*
 * Retries consuming one purchase token. Each run asks the lifecycle's billing client for one
 * asynchronous consume, and the listener marks the task finished when Play answers OK or
 * ITEM_NOT_OWNED. After that, later runs return at once, as they also do while the lifecycle has
 * no client.
 */
package billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;

import util.DebugLog;

/**
 * Consumes a purchase token again, each time it runs, until a consume succeeds or the token is
 * no longer owned.
 */
public class ConsumeRetryTask implements Runnable {
    private final RalnevanBillingLifecycle lifecycle;
    private final String token;
    /**
     * Written in the consume callback and read at the top of run, hence volatile.
     */
    private volatile boolean finished = false;

    public ConsumeRetryTask(RalnevanBillingLifecycle lifecycle, String token) {
        this.lifecycle = lifecycle;
        this.token = token;
    }

    @Override
    public void run() {
        BillingClient client = lifecycle.getBillingClient();
        if (finished || client == null) {
            return;
        }
        DebugLog.log("ConsumeRetryTask", "retrying to consume " + token);
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                int code = billingResult.getResponseCode();
                // Any other response code leaves finished false, so the next run tries again.
                if (code == BillingClient.BillingResponseCode.OK
                        || code == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                    DebugLog.log("ConsumeRetryTask", "consume retry of " + purchaseToken + " ended: " + code);
                    finished = true;
                }
            }
        });
    }
}
