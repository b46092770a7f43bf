/*
 * Stand-in for Google Play billing (com.android.billingclient.api), which works only when bound
 * to the Play Store's billing service: only the members this SDK calls. PlayStore holds the
 * catalogue and the owned purchases; answers come asynchronously on the main thread.
 */
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The store's side of the stand-in: the catalogue that the host fills, the owned purchases, and
 * the switches that only a test's own call sets.
 */
public final class PlayStore {
    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<String, SkuDetails>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
    private static boolean nextFlowPaid = false;
    private static boolean nextConsumeFails = false;
    private static int orders = 0;

    private PlayStore() {}

    public static synchronized void addProduct(String sku, long priceAmountMicros, String currencyCode) {
        catalogue.put(sku, new SkuDetails(sku, priceAmountMicros, currencyCode));
    }

    /** The next billing flow is paid instead of cancelled. */
    public static synchronized void setNextFlowPaid() {
        nextFlowPaid = true;
    }

    /** The next consume fails with ERROR, as when the store's service drops. */
    public static synchronized void setNextConsumeFails() {
        nextConsumeFails = true;
    }

    /** Empties the catalogue and the owned purchases and clears the switches. */
    public static synchronized void clear() {
        catalogue.clear();
        owned.clear();
        nextFlowPaid = false;
        nextConsumeFails = false;
    }

    static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    static synchronized List<SkuDetails> products(List<String> skus) {
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                found.add(catalogue.get(sku));
            }
        }
        return found;
    }

    static synchronized Purchase pay(String sku, String accountId) {
        if (!nextFlowPaid) {
            return null;
        }
        nextFlowPaid = false;
        orders++;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.0000-" + orders)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", "token-" + orders + "-" + System.nanoTime())
                    .put("purchaseState", 0)
                    .put("obfuscatedAccountId", accountId);
            String originalJson = json.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes("UTF-8"));
            Purchase purchase = new Purchase(originalJson, Base64.encodeToString(digest, Base64.NO_WRAP));
            owned.put(purchase.getPurchaseToken(), purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<Purchase> owned() {
        return new ArrayList<Purchase>(owned.values());
    }

    static synchronized int consume(String token) {
        if (nextConsumeFails) {
            nextConsumeFails = false;
            return BillingClient.BillingResponseCode.ERROR;
        }
        return owned.remove(token) != null ? BillingClient.BillingResponseCode.OK
                : BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
    }
}
