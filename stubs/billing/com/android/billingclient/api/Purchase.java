/*
 * Stand-in for Google Play billing (com.android.billingclient.api), which works only when bound
 * to the Play Store's billing service: only the members this SDK calls. PlayStore holds the
 * catalogue and the owned purchases; answers come asynchronously on the main thread.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public final class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject parsed;

    Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.parsed = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(parsed.optString("productId"));
        return skus;
    }

    public String getPurchaseToken() {
        return parsed.optString("purchaseToken");
    }

    public String getOrderId() {
        return parsed.optString("orderId");
    }

    public long getPurchaseTime() {
        return parsed.optLong("purchaseTime");
    }

    /** purchaseState 0 in the JSON is a completed purchase. */
    public int getPurchaseState() {
        return parsed.optInt("purchaseState") == 0 ? PurchaseState.PURCHASED : PurchaseState.PENDING;
    }
}
