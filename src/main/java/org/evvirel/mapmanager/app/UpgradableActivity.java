/*
 * Base activity that runs the in-app upgrade and reports each outcome through abstract hooks.
 * onCreate builds a Volley queue, the product catalog and a BillingHandler. Once billing connects,
 * checkPurchase asks for a verified purchase of getProductId(), and if there is none,
 * checkPurchasable fetches the SKU details. The billing flow's result is only stored by
 * purchaseListener and handled in onPostResume, where a successful purchase is verified before
 * onPurchased runs. Between onStart and onStop, one receiver re-checks the purchase on
 * connectivity changes and starts a purchase on the upgrade broadcast.
 */
package org.evvirel.mapmanager.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.List;

import org.evvirel.mapmanager.R;
import org.evvirel.mapmanager.restful.ProductCatalog;
import org.evvirel.mapmanager.dialog.PromptDialogFragment;
import org.evvirel.mapmanager.util.BillingHandler;
import org.evvirel.mapmanager.util.NetworkUtil;

public abstract class UpgradableActivity extends BaseActivity {
    /**
     * Volley queue behind the product catalog; onStop cancels every request in it.
     */
    private RequestQueue billingHelper;
    private BillingHandler billingManager;
    private BillingClient billingClient;
    /**
     * SKU details from the last successful check, or null when the product is not offered; the
     * upgrade broadcast starts a purchase only while this is set.
     */
    private SkuDetails purchasable;
    /**
     * Verified purchase; null means not purchased, which makes connection and connectivity events
     * query again.
     */
    private Purchase purchase;
    /**
     * Only records the result, and handling waits for onPostResume; a second result before then
     * replaces the first.
     */
    private PurchasesUpdatedListener purchaseListener = (responseCode, purchases) -> {
        pendingResult2 = new PurchaseResult(responseCode, purchases);
    };

    private class PurchaseResult {
        int responseCode;
        List<Purchase> purchases;

        public PurchaseResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }
    }
    private UpgradableActivity.PurchaseResult pendingResult2;

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // Re-checks only when the device is online, no purchase is known yet and the
                // client is ready, so an owner who is already verified triggers no query.
                if (NetworkUtil.isNetworkAvailable(context) &&
                        purchase == null &&
                        billingClient != null &&
                        billingClient.isReady()) {
                    checkPurchase(getProductId());
                }
            } else if ("org.evvirel.mapmanager.BROADCAST_UPGRADE_TO_PRO".equals(intent.getAction())) {
                if (purchasable != null) {
                    startPurchase();
                }
            }
        }
    };

    abstract protected void onPurchasableChecked(SkuDetails skuDetails);
    abstract protected void onPurchaseFailed();
    abstract protected void onPurchaseError(String message, Throwable e);
    abstract protected void onPurchased();
    abstract protected String getProductId();
    abstract protected void onPurchaseUnavailable();

    /**
     * A found purchase is stored and reported through onPurchased. When there is none, the method
     * falls back to the SKU details so the subclass learns whether the product can be bought. A
     * query error reports onPurchaseUnavailable without trying the details.
     */
    private void checkPurchase(String sku) {
        Log.d("Upgradable", "Checking purchase: " + sku);
        billingManager.queryVerifiedPurchase(
                sku,
                purchase -> {
                    if (purchase != null) {
                        this.purchase = purchase;
                        onPurchased();
                    }else {
                        Log.d("Upgradable", "Not purchased: " + sku);
                        checkPurchasable(sku);
                    }
                },
                error -> {
                    Log.e("Upgradable", "Failed to get purchase.", error);
                    onPurchaseUnavailable();
                });
    }

    private void handlePurchaseResult(int responseCode, List<Purchase> purchases) {
        String errorMessage = null;
        Exception error = null;
        // OK with a non-empty list hands it to verifyPurchasesFor and returns early, so the error
        // hook at the end is skipped; a failed verification reports an error and re-checks
        // purchasability. OK with a null or empty list, a cancel, or any other code reaches
        // onPurchaseError once, and a cancel passes a null exception.
        switch (responseCode) {
            case BillingResponse.OK:
                if (purchases == null || purchases.isEmpty()) {
                    errorMessage = getString(R.string.upgrade_transaction_error);
                    error = new RuntimeException("Empty purchase list");
                    break;
                }

                billingManager.verifyPurchasesFor(
                        getProductId(),
                        purchases,
                        purchase -> {
                            if (purchase != null) {
                                this.purchase = purchase;
                                onPurchased();
                            }else {
                                Log.e("Upgradable", "No valid purchase.");
                                onPurchaseError(getString(R.string.sku_pro_verify_error),
                                        new RuntimeException("No valid purchase"));
                                checkPurchasable(getProductId());
                            }
                        },
                        error2 -> {
                            Log.e("Upgradable", "Failed to verify purchase.", error2);
                            onPurchaseError(getString(R.string.sku_pro_verify_error), error2);
                            checkPurchasable(getProductId());
                        });
                return;
            case BillingResponse.USER_CANCELED:
                errorMessage = getString(R.string.upgrade_canceled);
                break;
            default:
                errorMessage = getString(R.string.upgrade_transaction_error);
                error = new RuntimeException("Unexpected response code: " + responseCode);
                break;
        }
        onPurchaseError(errorMessage, error);
    }

    private void checkPurchasable(String sku) {
        Log.d("Upgradable", "Checking purchasable: " + sku);
        billingManager.querySkuDetails(
                sku,
                skuDetails -> {
                    // A null result clears purchasable, so an outdated SKU cannot be bought.
                    if (skuDetails != null) {
                        Log.d("Upgradable", "Purchasable: " + sku);
                        UpgradableActivity.this.purchasable = skuDetails;
                        onPurchasableChecked(skuDetails);
                    }else {
                        Log.d("Upgradable", "Not purchasable: " + sku);
                        UpgradableActivity.this.purchasable = null;
                        onPurchasableChecked(null);
                    }
                },
                error -> {
                    Log.e("Upgradable", "Failed to check purchasable.", error);
                    onPurchaseUnavailable();
                });
    }

    /**
     * Without a ready client, shows a no-billing dialog and returns false. True only means the
     * flow was launched; its result comes later through purchaseListener.
     */
    private boolean launchPurchase(final String sku) {
        if (billingClient != null && billingClient.isReady()) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSku(sku)
                    .setType(SkuType.INAPP)
                    .build();
            billingClient.launchBillingFlow(UpgradableActivity.this, flowParams);
        }else {
            PromptDialogFragment.newBuilder(this)
                    .setMessage(R.string.no_billing_service)
                    .setPositiveButton(R.string.ok, Activity.RESULT_OK)
                    .show();
            return false;
        }
        return true;
    }

    private void initBillingManager(ProductCatalog catalog) {
        // The client is built only on the first call; later calls do nothing.
        if (billingManager == null) {
            billingClient = BillingClient.newBuilder(this)
                    .setListener(purchaseListener)
                    .build();

            billingManager = new BillingHandler(catalog, billingClient, new BillingHandler.BillingListener() {
                @Override
                public void onConnected() {
                    // Each connection checks for a purchase unless one is already known.
                    if (purchase == null) {
                        checkPurchase(getProductId());
                    }
                }

                @Override
                public void onConnectFailed() {
                    onPurchaseFailed();
                }

                @Override
                public void onDisconnected() {}
            });
            billingManager.requestConnect();
        }
    }

    private void disconnectBilling() {
        if (billingManager != null) {
            billingManager.disconnect();
            // Dropping the client makes the later isReady checks fail, so launchPurchase then
            // shows the no-billing dialog.
            billingClient = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingHelper = Volley.newRequestQueue(this);
        initBillingManager(ProductCatalog.getInstance(billingHelper));
    }

    @Override
    protected void onDestroy() {
        disconnectBilling();
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (pendingResult2 != null) {
            // finally clears the stored result even if handling throws, so each result is handled
            // at most once.
            try {
                handlePurchaseResult(pendingResult2.responseCode, pendingResult2.purchases);
            } finally {
                pendingResult2 = null;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // One receiver serves both the system connectivity broadcast and the local upgrade
        // broadcast; onReceive tells them apart by action.
        this.registerReceiver(connectivityReceiver, intentFilter);
        // Register to upgrade to Pro
        localBroadcastManager.registerReceiver(connectivityReceiver,
                new IntentFilter("org.evvirel.mapmanager.BROADCAST_UPGRADE_TO_PRO"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The filter accepts every request, so all pending catalog calls are cancelled.
        billingHelper.cancelAll((request) -> {
            return true;
        });
        localBroadcastManager.unregisterReceiver(connectivityReceiver);
        this.unregisterReceiver(connectivityReceiver);
    }

    protected boolean isPurchased() {
        return purchase != null;
    }

    protected boolean isPurchasable() {
        return purchasable != null;
    }

    protected boolean startPurchase() {
        return launchPurchase(getProductId());
    }

    /**
     * Needs a known purchase and a live client. On success the purchase is cleared and checked
     * again, which leads back to checkPurchasable if none remains; any nonzero code only logs and
     * keeps the purchase.
     */
    protected void consumePurchase() {
        Log.d("Upgradable", "Consuming upgrade purchase...");
        billingClient.consumeAsync(purchase.getPurchaseToken(), (responseCode, outToken) -> {
            if (responseCode != 0) {
                Log.e("Upgradable", "Failed to consume: code=" + responseCode);
                return;
            }
            this.purchase = null;
            checkPurchase(getProductId());
        });
    }
}
