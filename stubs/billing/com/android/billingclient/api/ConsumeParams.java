/*
 * Stand-in for Google Play billing (com.android.billingclient.api), which works only when bound
 * to the Play Store's billing service: only the members this SDK calls. PlayStore holds the
 * catalogue and the owned purchases; answers come asynchronously on the main thread.
 */
package com.android.billingclient.api;

public final class ConsumeParams {
    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken);
        }
    }
}
