// Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing:1.x, not
// served by Maven Central, which holds only 4.0 and later, with another API): BillingClient, the
// callers' members only, plus static hooks for tests.
//
// It talks to no store: startConnection always succeeds, nothing is owned, every asked SKU is
// purchasable, and a purchase flow ends with USER_CANCELED. Only a test's own call
// (addTestPurchase, setTestFlowPurchase) gives it a purchase. Every listener is called on the main
// looper, posted, as the real library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BillingClient {

    /**
     * Response codes of the billing service.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /**
     * Kinds of product.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // Test state, shared by every client like the account of a device.
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static Purchase flowPurchase;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * For tests: the account owns this in-app purchase from now on (queryPurchases lists it).
     */
    public static synchronized void addTestPurchase(Purchase purchase) {
        ownedPurchases.add(purchase);
    }

    /**
     * For tests: the next purchase flow for this purchase's SKU ends OK with it, and it becomes
     * owned. Null ends flows as canceled again.
     */
    public static synchronized void setTestFlowPurchase(Purchase purchase) {
        flowPurchase = purchase;
    }

    /**
     * For tests: back to no owned purchase and canceled purchase flows.
     */
    public static synchronized void clearTestPurchases() {
        ownedPurchases.clear();
        flowPurchase = null;
    }

    private static synchronized boolean isOwned(String sku) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        if (ready) {
            listener.onBillingSetupFinished(BillingResponse.OK);
            return;
        }
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    /**
     * Drops a pending connection and any result not delivered yet.
     */
    public void endConnection() {
        ready = false;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns OK when the flow starts; its outcome goes to the PurchasesUpdatedListener.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int responseCode;
        List<Purchase> purchases = null;
        if (!ready) {
            responseCode = BillingResponse.SERVICE_DISCONNECTED;
        } else if (isOwned(params.getSku())) {
            responseCode = BillingResponse.ITEM_ALREADY_OWNED;
        } else {
            synchronized (BillingClient.class) {
                if (flowPurchase != null && flowPurchase.getSku().equals(params.getSku())) {
                    purchases = Collections.singletonList(flowPurchase);
                    ownedPurchases.add(flowPurchase);
                    flowPurchase = null;
                    responseCode = BillingResponse.OK;
                } else {
                    responseCode = BillingResponse.USER_CANCELED;
                }
            }
        }
        final int code = responseCode;
        final List<Purchase> result = purchases;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(code, result));
        return code == BillingResponse.USER_CANCELED ? BillingResponse.OK : code;
    }

    /**
     * Any type other than INAPP, SUBS included, gives OK with an empty list, whereas the library
     * reports the account's owned subscriptions for SUBS.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        List<Purchase> purchases = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            synchronized (BillingClient.class) {
                purchases.addAll(ownedPurchases);
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    /**
     * Lists every asked SKU as purchasable.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        int responseCode = BillingResponse.OK;
        List<SkuDetails> skuDetailsList = null;
        if (!ready) {
            responseCode = BillingResponse.SERVICE_DISCONNECTED;
        } else {
            skuDetailsList = new ArrayList<>();
            try {
                for (String sku : params.getSkusList()) {
                    // Every SKU gets the same made-up listing: its id as the title and a price of
                    // $0.99 USD (990000 micros), instead of the store's data that the library
                    // returns.
                    JSONObject json = new JSONObject()
                            .put("productId", sku)
                            .put("type", params.getSkuType())
                            .put("title", sku)
                            .put("price", "$0.99")
                            .put("price_amount_micros", 990000L)
                            .put("price_currency_code", "USD");
                    skuDetailsList.add(new SkuDetails(json.toString()));
                }
            } catch (JSONException e) {
                responseCode = BillingResponse.ERROR;
                skuDetailsList = null;
            }
        }
        final int code = responseCode;
        final List<SkuDetails> result = skuDetailsList;
        mainHandler.post(() -> listener.onSkuDetailsResponse(code, result));
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        int responseCode;
        if (!ready) {
            responseCode = BillingResponse.SERVICE_DISCONNECTED;
        } else {
            // Consuming only removes the purchase with that token from the shared test list, so
            // queryPurchases stops listing it; the library asks the store to consume it.
            responseCode = BillingResponse.ITEM_NOT_OWNED;
            synchronized (BillingClient.class) {
                for (Iterator<Purchase> it = ownedPurchases.iterator(); it.hasNext(); ) {
                    if (purchaseToken.equals(it.next().getPurchaseToken())) {
                        it.remove();
                        responseCode = BillingResponse.OK;
                        break;
                    }
                }
            }
        }
        final int code = responseCode;
        mainHandler.post(() -> listener.onConsumeResponse(code, purchaseToken));
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
