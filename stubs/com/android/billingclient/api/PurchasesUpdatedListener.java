// Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing:1.x, not
// served by Maven Central): PurchasesUpdatedListener, the callers' members only.
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the end of every purchase flow; purchases is null unless the response is OK.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases);
}
