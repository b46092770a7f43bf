/*
 * Carries the details of one purchase in public final fields that the constructor sets once, so an
 * item can be passed around without being changed.
 */
package com.ralnevan.android.iab;

/**
 * A product that the user bought, handed to Ralnevan.InAppBillingListener.
 */
public class PurchasedItem {
    public final String productId;
    /**
     * A boxed Double, so unlike the primitive fields it can hold null.
     */
    public final Double price;
    public final String currency;
    public final String orderId;
    public final long purchaseTime;

    public PurchasedItem(String productId, Double price, String currency, String orderId, long purchaseTime) {
        this.productId = productId;
        this.price = price;
        this.currency = currency;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
    }
}
