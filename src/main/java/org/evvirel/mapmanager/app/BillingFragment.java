/*
 * Base fragment that connects to billing while attached and looks up the pro SKU so subclasses can
 * offer an upgrade. onAttach builds a BillingClient, with this fragment as its purchase listener,
 * and a BillingHandler over the catalog for the inherited request queue, then asks it to connect.
 * Once connected, the pro SKU's details are fetched into purchasable, which hasPurchasable()
 * reports. onDetach disconnects and drops the client, so isBillingReady() turns false.
 */
package org.evvirel.mapmanager.app;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import org.evvirel.mapmanager.MapPreferences;
import org.evvirel.mapmanager.restful.ProductCatalog;
import org.evvirel.mapmanager.util.BillingHandler;

public abstract class BillingFragment extends RequestQueueFragment implements PurchasesUpdatedListener {
    protected BillingHandler billingManager;
    private BillingClient billingClient;
    private SkuDetails purchasable;

    /**
     * Purchase results are only logged here; no purchase state is kept or handled by this class.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        Log.d("BillingFragment", "Handling purchases: " + responseCode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ProductCatalog catalog = ProductCatalog.getInstance(requestQueue);
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .build();

        billingManager = new BillingHandler(catalog, billingClient, new BillingHandler.BillingListener() {
            @Override
            public void onConnected() {
                // The connection callback can arrive after the fragment has detached, and then no
                // SKU query is made.
                if (isDetached()) {
                    return;
                }
                billingManager.querySkuDetails(MapPreferences.getProSku(context),
                        skuDetails -> {
                            BillingFragment.this.purchasable = skuDetails;
                        },
                        error -> Log.e("BillingFragment", "Failed to get purchasable.", error));
            }

            @Override
            public void onConnectFailed() {}
            @Override
            public void onDisconnected() {}});
        billingManager.requestConnect();
    }

    protected boolean isBillingReady() {
        return billingClient != null && billingClient.isReady();
    }

    protected boolean hasPurchasable() {
        return purchasable != null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        billingManager.disconnect();
        billingClient = null;
    }
}
