/*
 * Copies the fields of a Play purchase at construction. Price and currency start null and are
 * filled in later, as PurchaseQueryListener does from product details.
 */
package billing;

import com.android.billingclient.api.Purchase;

/**
 * What the SDK keeps of a Google Play purchase to post its receipt.
 */
public class PurchaseData {
    public final String signedData;
    public final String signature;
    public final String productId;
    public final String purchaseToken;
    public final String orderId;
    public final long purchaseTime;
    /** Set from the store's details of the product. */
    public Double price;
    public String currency;

    public PurchaseData(Purchase purchase) {
        this.signedData = purchase.getOriginalJson();
        this.signature = purchase.getSignature();
        // A purchase of several products keeps only its first product id.
        this.productId = purchase.getSkus().get(0);
        this.purchaseToken = purchase.getPurchaseToken();
        this.orderId = purchase.getOrderId();
        this.purchaseTime = purchase.getPurchaseTime();
    }

    /**
     * True only when both the original JSON and its signature are present.
     */
    public boolean hasSignature() {
        return signedData != null && signature != null;
    }

    @Override
    public String toString() {
        // Leaves out the signed data and the signature.
        return "PurchaseData{productId=" + productId + ", orderId=" + orderId + ", purchaseToken=" + purchaseToken
                + ", purchaseTime=" + purchaseTime + ", price=" + price + ", currency=" + currency + "}";
    }
}
