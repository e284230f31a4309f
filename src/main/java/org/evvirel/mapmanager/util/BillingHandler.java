/*
 * Manages the connection to the Play Billing client and checks in-app purchases through the
 * ProductCatalog. Connection attempts run through this Handler's message queue: requestConnect
 * posts MESSAGE_CONNECT, handleMessage calls startConnection with this object as listener, and the
 * setup and disconnect callbacks either report to the BillingListener or post the same message
 * again after a delay. The connected flag shared by these callbacks decides whether disconnect
 * ends the connection. Purchase lookups keep only the matching SKU and pass the matches to a chain
 * that asks the catalog to verify one candidate at a time.
 */
package org.evvirel.mapmanager.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import org.evvirel.mapmanager.restful.ErrorCallback;
import org.evvirel.mapmanager.restful.ProductCatalog;
import org.evvirel.mapmanager.restful.ResultCallback;

public class BillingHandler extends Handler implements BillingClientStateListener {

    /**
     * One message code serves both immediate and delayed attempts, so a single removeMessages call
     * clears all of them.
     */
    private static final int MESSAGE_CONNECT = 100;
    private ProductCatalog catalog;
    private BillingClient billingClient;
    /**
     * Set only after a successful setup and cleared when the service disconnects.
     */
    private boolean connected = false;
    private BillingListener listener;

    public interface BillingListener {
        void onConnected();
        void onConnectFailed();
        void onDisconnected();
    }

    public BillingHandler(ProductCatalog catalog, BillingClient billingClient, BillingListener listener) {
        this.catalog = catalog;
        this.billingClient = billingClient;
        this.listener = listener;
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A dropped service schedules a new attempt before notifying the listener, so reconnection
        // does not depend on the listener acting.
        connected = false;
        scheduleRetry();
        listener.onDisconnected();
    }

    @Override
    public void onBillingSetupFinished(int billingResponse) {
        switch (billingResponse) {
            case 0: // OK
                connected = true;
                listener.onConnected();
                break;

            case 3: // billing unavailable
                Log.d("Billing", "Billing service unavailable.");
                listener.onConnectFailed();
                break;

            // Any other code retries after the delay without telling the listener, whereas code 3
            // gives up and reports failure.
            default:
                Log.e("Billing", "Failed to start billing client: code=" + billingResponse);
                scheduleRetry();
                break;
        }
    }

    /**
     * Posts MESSAGE_CONNECT 5000 ms ahead; handleMessage then starts the connection again.
     */
    private void scheduleRetry() {
        Log.e("Billing", "Retrying 5000ms later...");
        sendEmptyMessageDelayed(MESSAGE_CONNECT, 5000L);
    }

    /**
     * Also cancels any pending retry, so no reconnect fires after this call.
     */
    public void disconnect() {
        if (connected) {
            billingClient.endConnection();
        }
        removeMessages(MESSAGE_CONNECT);
    }

    public void querySkuDetails(
            String sku,
            ResultCallback<SkuDetails> onResult,
            ErrorCallback onError) {
        Log.d("Billing", "Getting purchasable: " + sku);
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");
        // The answer arrives in this callback: a non-zero code or any exception goes to onError,
        // and a list without the requested SKU yields null.
        billingClient.querySkuDetailsAsync(params.build(), (responseCode, skuDetailsList) -> {
            try {
                if (responseCode != 0) {
                    throw new RuntimeException("Failed to list SKU details: code=" + responseCode);
                }
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (skuDetails.getSku().equals(sku)) {
                        onResult.onResult(skuDetails);
                        return;
                    }
                }
                onResult.onResult(null);
            } catch (Exception e) {
                onError.onError(e);
            }
        });
    }

    public void queryVerifiedPurchase(
            String sku,
            ResultCallback<Purchase> onResult,
            ErrorCallback onError) {
        Log.d("Billing", "Getting and verifying purchase: " + sku);
        // Unlike the SKU query, this returns its result directly rather than through a callback.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
        try {
            if (purchasesResult.getResponseCode() != 0) {
                throw new RuntimeException("Response code: " + purchasesResult.getResponseCode());
            }
            List<Purchase> candidateList = new ArrayList<>();
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                if (sku.equals(purchase.getSku())) {
                    candidateList.add(purchase);
                }
            }
            if (candidateList.size() > 0) {
                verifyPurchases(candidateList, onResult, onError);
            } else {
                onResult.onResult(null);
            }
        } catch (Exception e) {
            onError.onError(e);
        }
    }

    /**
     * Filters the same way as queryVerifiedPurchase, but over a list the caller already has; the
     * candidates go into a new list, so verifyPurchases never shrinks the caller's list.
     */
    public void verifyPurchasesFor(String sku, List<Purchase> inAppPurchaseList,
                                   ResultCallback<Purchase> onResult,
                                   ErrorCallback onError) {
        List<Purchase> candidateList = new ArrayList<>();
        for (Purchase purchase : inAppPurchaseList) {
            if (sku.equals(purchase.getSku())) {
                candidateList.add(purchase);
            }
        }
        try {
            if (candidateList.size() > 0) {
                verifyPurchases(candidateList, onResult, onError);
            } else {
                onResult.onResult(null);
            }
        } catch (Exception e) {
            onError.onError(e);
        }
    }

    /**
     * Works through the candidates in order by removing the head and verifying it, and a failed
     * check recurses on the rest. With three candidates where only the second passes, the first is
     * dropped, the second is reported and the third is never checked. An empty list reports null.
     */
    private void verifyPurchases(List<Purchase> candidates,
                                 ResultCallback<Purchase> onSuccess,
                                 ErrorCallback onError) {
        if (candidates.isEmpty()) {
            Log.d("Billing", "No remaining purchases.");
            onSuccess.onResult(null);
        } else {
            Log.d("Billing", "Verifying " + candidates.size() + " candidate(s)...");
            Purchase purchase = candidates.remove(0);
            verifyPurchase(purchase, result -> {
                if (result) {
                    Log.d("Billing", "Purchase verified: " + purchase.getSku());
                    onSuccess.onResult(purchase);
                } else {
                    Log.e("Billing", "Invalid purchase: " + purchase.getSku() + "; trying next one...");
                    verifyPurchases(candidates, onSuccess, onError);
                }
            }, onError);
        }
    }

    /**
     * Passes the order id, SKU and package name to the catalog; its boolean answer drives the
     * recursion in verifyPurchases.
     */
    private void verifyPurchase(Purchase purchase, ResultCallback<Boolean> onResult, ErrorCallback onError) {
        catalog.verifyPurchase(purchase.getOrderId(), purchase.getSku(), purchase.getPackageName(), onResult, onError);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_CONNECT:
                billingClient.startConnection(this);
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }

    public void requestConnect() {
        sendEmptyMessage(MESSAGE_CONNECT);
    }
}
