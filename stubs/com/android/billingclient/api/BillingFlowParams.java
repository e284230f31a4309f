// Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing:1.x, not
// served by Maven Central): BillingFlowParams, the callers' members only.
package com.android.billingclient.api;

/**
 * The product that BillingClient.launchBillingFlow offers for purchase.
 */
public class BillingFlowParams {
    private String sku;
    private String skuType;

    public String getSku() {
        return sku;
    }

    public String getSkuType() {
        return skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String sku;
        private String skuType;

        private Builder() {
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(@BillingClient.SkuType String type) {
            this.skuType = type;
            return this;
        }

        public BillingFlowParams build() {
            BillingFlowParams params = new BillingFlowParams();
            params.sku = sku;
            params.skuType = skuType;
            return params;
        }
    }
}
