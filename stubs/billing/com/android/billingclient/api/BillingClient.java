/*
 * Stand-in for Google Play billing (com.android.billingclient.api), which works only when bound
 * to the Play Store's billing service: only the members this SDK calls. PlayStore holds the
 * catalogue and the owned purchases; answers come asynchronously on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {}
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 2;

        private ConnectionState() {}
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; in the real library build() fails unless pending purchases were
         * enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored here; the real client uses it to bind to the Play Store's billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Connects at once and always answers OK; this stub never calls
        // onBillingServiceDisconnected.
        connectionState = ConnectionState.CONNECTED;
        PlayStore.answer(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = PlayStore.products(params.skus);
        PlayStore.answer(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
            }
        });
    }

    /** Unpaid unless a test has set the next flow to be paid: then one purchase, owned until consumed. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen is shown; the result is OK even when the
        // flow then reports USER_CANCELED.
        final Purchase purchase = PlayStore.pay(params.skuDetails.getSku(), params.obfuscatedAccountId);
        PlayStore.answer(new Runnable() {
            @Override
            public void run() {
                if (purchase == null) {
                    purchasesUpdatedListener.onPurchasesUpdated(
                            new BillingResult(BillingResponseCode.USER_CANCELED, "canceled"), null);
                } else {
                    List<Purchase> purchases = new ArrayList<Purchase>();
                    purchases.add(purchase);
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * skuType is ignored; every owned purchase is returned.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> owned = PlayStore.owned();
        PlayStore.answer(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned);
            }
        });
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.purchaseToken;
        final int code = PlayStore.consume(token);
        PlayStore.answer(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(new BillingResult(code, code == BillingResponseCode.OK ? "" : "consume failed"), token);
            }
        });
    }
}
