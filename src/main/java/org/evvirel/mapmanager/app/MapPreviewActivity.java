/*
 * Previews a map product drawn with a chosen map style. Both come in as parcelable extras and are
 * passed to a preview fragment. The toolbar shows the product title with the style title as
 * subtitle, plus Up-as-Back and an upgrade item. Purchase callbacks from the base class invalidate
 * the menu, so that item hides once the app is upgraded.
 */
package org.evvirel.mapmanager.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.billingclient.api.SkuDetails;

import org.evvirel.mapmanager.LocusMap;
import org.evvirel.mapmanager.MapProduct;
import org.evvirel.mapmanager.R;

public class MapPreviewActivity extends AdSupportActivity {
    /**
     * Key of the required MapProduct extra. onCreate reads its title without a null check.
     */
    public static final String EXTRA_MAP_DATA = MapPreviewActivity.class.getName() + ".EXTRA_MAP_DATA";
    /**
     * Key of the required LocusMap style extra, likewise dereferenced for the subtitle.
     */
    public static final String EXTRA_MAP_STYLE = MapPreviewActivity.class.getName() + ".EXTRA_MAP_STYLE";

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
        invalidateOptionsMenu();
    }

    @Override
    protected ViewGroup getAdContainer() {
        return (ViewGroup) findViewById(R.id.root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_preview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();
        MapProduct mapData = (MapProduct) getIntent().getParcelableExtra(EXTRA_MAP_DATA);
        LocusMap mapStyle = (LocusMap) getIntent().getParcelableExtra(EXTRA_MAP_STYLE);

        // The fragment is only created on first launch. After recreation the restored fragment
        // keeps its own data and no reference to it is held here.
        if (savedInstanceState == null) {
            MapPreviewFragment fragment = MapPreviewFragment.newInstance(mapData, mapStyle);
            getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
        }
        // Runs on every creation, because toolbar titles are not carried over by the fragment.
        setTitle(mapData.getTitle());
        toolbar.setSubtitle(mapStyle.getTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_upgrade:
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
        // Re-evaluated after each invalidateOptionsMenu call from the purchase callbacks.
        upgradeItem.setVisible(!isUpgraded());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPurchaseStateChanged() {
        super.onPurchaseStateChanged();
        invalidateOptionsMenu();
    }

}
