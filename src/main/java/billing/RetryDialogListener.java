/*
 * Handles both buttons of the receipt retry dialog, dismissing the progress dialog first in either
 * case. Cancel fails the purchase with the code given at construction. Retry puts the remembered
 * activity back on the lifecycle, reopens the coin purchase step and sends the same receipt again.
 */
package billing;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralnevan.android.iab.RalnevanBillingException;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.iab.RalnevanBillingResultCode;

/**
 * The buttons of the dialog shown when a receipt could not reach the server: retry sends the
 * receipt again from the remembered activity, cancel ends the purchase as failed.
 */
public class RetryDialogListener implements DialogInterface.OnClickListener {
    private final ProgressDialogHelper uiHelper;
    private final PurchaseData purchaseData;
    private final int resultCode;
    private final Activity activity;

    public RetryDialogListener(ProgressDialogHelper uiHelper, PurchaseData purchaseData, int resultCode, Activity activity) {
        this.uiHelper = uiHelper;
        this.purchaseData = purchaseData;
        this.resultCode = resultCode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        uiHelper.dismiss();
        RalnevanBillingLifecycle lifecycle = RalnevanBillingLifecycle.getInstance();
        // Any button but the positive one, a neutral one included, counts as cancel.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            BillingTracker.track(BillingTracker.trackingId, "05-13:retryDialogCancelled", purchaseData.orderId);
            lifecycle.billingFailed(resultCode);
            return;
        }
        BillingTracker.track("05-14:retryDialogRetried");
        // Set before the step starts, so the resend runs with the activity passed in at
        // construction.
        lifecycle.currentActivity = activity;
        try {
            lifecycle.startSequence("IAB Normal Purchase Step 4: Coin Purchase");
            lifecycle.sendReceipt(purchaseData);
        } catch (RalnevanBillingException e) {
            lifecycle.billingFailed(RalnevanBillingResultCode.ERR_ENTER_COIN_PURCHASE_SEQUENCE);
        }
    }
}
