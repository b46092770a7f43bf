package billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.ralnevan.android.iab.RalnevanBillingException;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.iab.RalnevanBillingResultCode;

import java.util.List;

import util.DebugLog;

/**
 * The answer to checkOrphanedReceipt: the first paid purchase that is still owned goes on to the
 * server, as a purchase from the billing flow does.
 */
public class PurchaseQueryListener implements PurchasesResponseListener {
    private static final String TAG = "PurchaseQueryListener";

    private final RalnevanBillingLifecycle lifecycle;

    public PurchaseQueryListener(RalnevanBillingLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        lifecycle.exitSequence("IAB Pending Purchase Step 1: Query Pending Purchases");
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            BillingTracker.track(BillingTracker.trackingId, "07-1:queryPurchasesFailed", billingResult.getDebugMessage());
            lifecycle.billingFailed(billingResult.getResponseCode());
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                PurchaseData purchaseData = new PurchaseData(purchase);
                purchaseData.price = lifecycle.pendingProduct.price;
                purchaseData.currency = lifecycle.pendingProduct.currency;
                DebugLog.log(TAG, "recovering " + purchaseData);
                try {
                    lifecycle.startSequence("IAB Normal Purchase Step 4: Coin Purchase");
                    lifecycle.sendReceipt(purchaseData);
                } catch (RalnevanBillingException e) {
                    DebugLog.log(TAG, e.message);
                    lifecycle.billingFailed(RalnevanBillingResultCode.ERR_ENTER_COIN_PURCHASE_SEQUENCE);
                }
                return;
            }
        }
        DebugLog.log(TAG, "no purchase to recover");
        lifecycle.billingSucceed(RalnevanBillingResultCode.EX_OK_ITEM_NOT_OWNED, null);
    }
}
