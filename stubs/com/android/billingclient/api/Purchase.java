// Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing:1.x, not
// served by Maven Central): Purchase and Purchase.PurchasesResult, the callers' members only.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * An in-app purchase, read from its JSON receipt as the Play Store sends it, e.g.
 * {"orderId":"GPA.1234","packageName":"org.evvirel.mapmanager","productId":"pro",
 * "purchaseToken":"token"}. The stand-in BillingClient holds none unless a test adds one.
 */
public class Purchase {
    private final String originalJson;
    private final JSONObject parsedJson;

    /**
     * The signature argument is dropped in this stub, whereas the library's Purchase keeps it and
     * returns it from getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return parsedJson.optString("orderId");
    }

    public String getPackageName() {
        return parsedJson.optString("packageName");
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getPurchaseToken() {
        return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    /**
     * The answer of BillingClient.queryPurchases: a response code and, when it is OK, the owned
     * purchases.
     */
    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(@BillingClient.BillingResponse int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        @BillingClient.BillingResponse
        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
