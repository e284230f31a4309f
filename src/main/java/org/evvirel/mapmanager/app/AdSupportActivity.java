/*
 * Ties the banner ad to the purchase state. updateBanner adds the banner to the subclass's
 * container while the pro SKU from MapPreferences.getProSku is not owned, and removes and destroys
 * it once it is. It runs once after onCreate through onPostCreate, and again from
 * onPurchaseStateChanged, which onPurchased calls. Purchase errors are logged and shown in a long
 * toast; the other billing callbacks only log.
 */
package org.evvirel.mapmanager.app;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.evvirel.mapmanager.MapPreferences;
import org.evvirel.mapmanager.R;

/**
 * An UpgradableActivity for the pro upgrade: it shows a banner ad as the last child of the root
 * view that the subclass hands over, until the upgrade is owned, and tells the user about failed
 * and canceled purchases. Subclasses refresh their menus in onPurchaseStateChanged.
 */
public abstract class AdSupportActivity extends UpgradableActivity {
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";

    private AdView adView;

    /**
     * The root view that the banner is added to.
     */
    protected abstract ViewGroup getAdContainer();

    protected boolean isUpgraded() {
        return isPurchased();
    }

    /**
     * The upgrade is offered only when it is not owned and can be bought.
     */
    protected boolean shouldShowUpgrade() {
        return !isPurchased() && isPurchasable();
    }

    protected void startUpgrade() {
        startPurchase();
    }

    protected void onUpgradeAlreadyOwned() {
        Toast.makeText(this, R.string.upgrade_already_owned, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs whenever ownership may have changed: shows or removes the banner.
     */
    protected void onPurchaseStateChanged() {
        // An override that skips super stops the banner from following the purchase state.
        updateBanner();
    }

    @Override
    protected String getProductId() {
        return MapPreferences.getProSku(this);
    }

    @Override
    protected void onPurchasableChecked(SkuDetails skuDetails) {
        Log.d("AdSupport", "Upgrade purchasable: " + (skuDetails != null));
    }

    @Override
    protected void onPurchased() {
        onPurchaseStateChanged();
    }

    @Override
    protected void onPurchaseFailed() {
        Log.d("AdSupport", "Billing is unavailable.");
    }

    @Override
    protected void onPurchaseUnavailable() {
        Log.d("AdSupport", "Upgrade state unknown.");
    }

    @Override
    protected void onPurchaseError(String message, Throwable e) {
        Log.e("AdSupport", "Purchase failed: " + message, e);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Subclasses set their content view in onCreate, so the root exists from here on.
        updateBanner();
    }

    @Override
    protected void onDestroy() {
        // adView is null when no banner was ever added or it was already removed on upgrade.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    private void updateBanner() {
        ViewGroup root = getAdContainer();
        // Adds at most one banner, since a non-null adView blocks a second add, and a null
        // container skips the add so a later call can retry. When the upgrade is owned, an
        // existing banner is detached from its parent, destroyed and cleared. In every other case
        // a call changes nothing.
        if (!isUpgraded() && adView == null && root != null) {
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(AD_UNIT_ID);
            root.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            adView.loadAd(new AdRequest.Builder().build());
        } else if (isUpgraded() && adView != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
            adView.destroy();
            adView = null;
        }
    }
}
