// Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing:1.x, not
// served by Maven Central): SkuDetailsResponseListener, the callers' members only.
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the result of BillingClient.querySkuDetailsAsync; the list is null on failure.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList);
}
