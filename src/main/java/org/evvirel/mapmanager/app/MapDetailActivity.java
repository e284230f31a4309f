/*
 * Shows one product, read from the EXTRA_BASE parcelable, together with the offline map record
 * stored for its id. Both are handed to a detail fragment that fills R.id.content. The toolbar
 * carries Up-as-Back and an upgrade item. The base class reports purchase information through
 * onPurchasableChecked and onPurchaseStateChanged. Each of those invalidates the menu, so
 * onPrepareOptionsMenu runs again and hides the upgrade item once the app is upgraded.
 */
package org.evvirel.mapmanager.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.billingclient.api.SkuDetails;

import org.evvirel.mapmanager.BaseProduct;
import org.evvirel.mapmanager.R;
import org.evvirel.mapmanager.database.MapInfo;
import org.evvirel.mapmanager.database.OfflineMapDao;

public class MapDetailActivity extends AdSupportActivity {

    /**
     * Key of the required BaseProduct extra. onCreate dereferences it without a null check, so
     * every launching intent must supply it.
     */
    public final static String EXTRA_BASE = MapDetailActivity.class.getName() + ".BASE";

    private MapDetailFragment detailFragment;

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPurchasableChecked(SkuDetails purchasable) {
        super.onPurchasableChecked(purchasable);
        // Rebuilds the menu once purchase details arrive, so the upgrade item reflects them.
        invalidateOptionsMenu();
    }

    @Override
    protected ViewGroup getAdContainer() {
        return (ViewGroup) findViewById(R.id.root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();
        BaseProduct product = (BaseProduct) getIntent().getParcelableExtra(EXTRA_BASE);
        setTitle(product.getTitle());
        // The DAO is opened only for this lookup and closed in finally, so the database is
        // released even when findMap throws. The lookup runs on every creation, including
        // recreations that reuse the restored fragment.
        OfflineMapDao dao = new OfflineMapDao(this, true);
        MapInfo mapInfo = null;
        try {
            mapInfo = dao.findMap(product.getId());
        } finally {
            dao.close();
        }

        // Same first-creation rule as in the other activities: a restored fragment already holds
        // its product and map info, so it is only looked up.
        if (savedInstanceState == null) {
            detailFragment = MapDetailFragment.newInstance(product, mapInfo);
            getSupportFragmentManager().beginTransaction().add(R.id.content, detailFragment).commit();
        } else {
            detailFragment = (MapDetailFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_upgrade:
                // The item is normally hidden once upgraded, but the check still routes an
                // already-owned purchase to the base class instead of starting a second purchase.
                if (isUpgraded()) {
                    onUpgradeAlreadyOwned();
                } else {
                    startUpgrade();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem upgradeItem = menu.findItem(R.id.action_upgrade);
        // Runs after each invalidateOptionsMenu call, keeping the item's visibility in step with
        // the current purchase state.
        upgradeItem.setVisible(!isUpgraded());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPurchaseStateChanged() {
        super.onPurchaseStateChanged();
        invalidateOptionsMenu();
    }
}
