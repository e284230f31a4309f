// Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing:1.x, not
// served by Maven Central): SkuDetailsParams, the callers' members only.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The SKUs and their type that BillingClient.querySkuDetailsAsync asks for.
 */
public class SkuDetailsParams {
    private String skuType;
    private List<String> skusList;

    public String getSkuType() {
        return skuType;
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String skuType;
        private List<String> skusList;

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(@BillingClient.SkuType String type) {
            this.skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            SkuDetailsParams params = new SkuDetailsParams();
            params.skuType = skuType;
            params.skusList = skusList;
            return params;
        }
    }
}
