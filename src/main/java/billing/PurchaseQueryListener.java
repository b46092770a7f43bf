/*
 * Handles the answer to a query of owned purchases. A failed query ends the step and reports
 * Play's code as a failure, and an answer with no purchased item ends the step as a success with
 * EX_OK_ITEM_NOT_OWNED. Otherwise the first purchase in PURCHASED state is recovered: its product
 * details are looked up, price and currency are filled in, then the coin purchase step opens and
 * the receipt is sent through the lifecycle. On the recovery path the query step is exited only
 * once the details arrive.
 */
package billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ralnevan.android.iab.RalnevanBillingException;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.iab.RalnevanBillingResultCode;

import java.util.Collections;
import java.util.List;

import util.DebugLog;

/**
 * The answer to checkOrphanedReceipt: the first paid purchase that is still owned goes on to the
 * server with its product's price and currency, as a purchase from the billing flow does.
 */
public class PurchaseQueryListener implements PurchasesResponseListener {
    private static final String TAG = "PurchaseQueryListener";
    private static final String STEP = "IAB Pending Purchase Step 1: Query Pending Purchases";

    private final RalnevanBillingLifecycle lifecycle;

    public PurchaseQueryListener(RalnevanBillingLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // The step ends before billingFailed, which gets Play's own response code.
            lifecycle.exitSequence(STEP);
            BillingTracker.track(BillingTracker.trackingId, "07-1:queryPurchasesFailed", billingResult.getDebugMessage());
            lifecycle.billingFailed(billingResult.getResponseCode());
            return;
        }
        for (Purchase purchase : purchases) {
            // Purchases in any other state, such as pending ones, are skipped; only the first
            // purchased one is handled per answer, and the return leaves the step open for recover
            // to close.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                recover(new PurchaseData(purchase));
                return;
            }
        }
        lifecycle.exitSequence(STEP);
        DebugLog.log(TAG, "no purchase to recover");
        lifecycle.billingSucceed(RalnevanBillingResultCode.EX_OK_ITEM_NOT_OWNED, null);
    }

    /**
     * Gives the purchase its product's price and currency from the store's product details, as
     * purchaseItem works them out, then sends its receipt. The step stays active until then.
     */
    private void recover(final PurchaseData purchaseData) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(purchaseData.productId))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        lifecycle.billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Exited before the details are read, so the step closes even when the details
                // query brought nothing back.
                lifecycle.exitSequence(STEP);
                // With no list or no matching product, price and currency stay null and the
                // receipt is still sent.
                if (skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        if (purchaseData.productId.equals(details.getSku())) {
                            purchaseData.price = (double) (details.getOriginalPriceAmountMicros() / 1000000);
                            purchaseData.currency = details.getPriceCurrencyCode();
                        }
                    }
                }
                DebugLog.log(TAG, "recovering " + purchaseData);
                // A RalnevanBillingException from either starting the step or sending the receipt
                // fails the purchase with ERR_ENTER_COIN_PURCHASE_SEQUENCE.
                try {
                    lifecycle.startSequence("IAB Normal Purchase Step 4: Coin Purchase");
                    lifecycle.sendReceipt(purchaseData);
                } catch (RalnevanBillingException e) {
                    DebugLog.log(TAG, e.message);
                    lifecycle.billingFailed(RalnevanBillingResultCode.ERR_ENTER_COIN_PURCHASE_SEQUENCE);
                }
            }
        });
    }
}
