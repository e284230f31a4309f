// Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing:1.x, not
// served by Maven Central): ConsumeResponseListener, the callers' members only.
package com.android.billingclient.api;

/**
 * Receives the result of BillingClient.consumeAsync.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(@BillingClient.BillingResponse int responseCode, String purchaseToken);
}
