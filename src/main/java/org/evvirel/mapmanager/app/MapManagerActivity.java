/*
 * Drives the main screen, where three tabs switch a single MapListFragment between update,
 * installed and search list modes. A toolbar spinner picks the data or style category for that
 * same fragment. The current list mode is written to the instance bundle under "mode" and read
 * back on recreation. The options menu offers settings, upgrade, about, hill shading and launching
 * the chosen map engine app. A package-added receiver is registered only between onStart and
 * onStop and refreshes that menu, so the launch item appears once the engine app is installed.
 */
package org.evvirel.mapmanager.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.android.billingclient.api.SkuDetails;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.evvirel.mapmanager.MapPreferences;
import org.evvirel.mapmanager.R;
import org.evvirel.mapmanager.database.OfflineMapDao;
import org.evvirel.mapmanager.dialog.AboutDialogFragment;
import org.evvirel.mapmanager.util.LocusUtil;
import org.evvirel.mapmanager.util.OruxMapsUtil;

public class MapManagerActivity extends AdSupportActivity {

    private Spinner typeSpinner;

    /**
     * The single list fragment that every tab and spinner change reconfigures in place; it is
     * never replaced.
     */
    private MapListFragment fragment;
    /**
     * Created in onCreate and stopped, with every pending request cancelled, in onDestroy.
     */
    private RequestQueue queue;

    /**
     * Stays open for the activity's lifetime and is closed in onDestroy.
     */
    private OfflineMapDao downloadedMaps;

    /**
     * Uses toolbar-styled row layouts. R.id.text names the TextView inside action_bar_spinner that
     * shows each entry.
     */
    private class TypeSpinnerAdapter extends ArrayAdapter<String> {
        public TypeSpinnerAdapter(Context context, String[] objects) {
            super(context, R.layout.action_bar_spinner, R.id.text, objects);
            setDropDownViewResource(R.layout.action_bar_spinner_dropdown);
        }
    }

    /**
     * Only package installs matter here. A newly added app may be the selected map engine, so the
     * menu is rebuilt to re-evaluate the launch item's visibility.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                invalidateOptionsMenu();
            }
        }
    };

    /**
     * Maps a tab position to a list mode: 0 is UPDATE, 1 is INSTALLED and 2 is SEARCH. Only UPDATE
     * hides the category spinner and shows the app name as title. The other two clear the title so
     * the spinner stands in its place. Any other position changes nothing and returns false, which
     * the tab listener ignores.
     */
    private boolean selectTab(int position) {
        switch (position) {
            case 0:
                fragment.setListMode(MapListFragment.ListMode.UPDATE);
                typeSpinner.setVisibility(View.GONE);
                setTitle(R.string.app_name);
                return true;
            case 1:
                fragment.setListMode(MapListFragment.ListMode.INSTALLED);
                typeSpinner.setVisibility(View.VISIBLE);
                setTitle(null);
                return true;
            case 2:
                fragment.setListMode(MapListFragment.ListMode.SEARCH);
                typeSpinner.setVisibility(View.VISIBLE);
                setTitle(null);
                return true;
            default:
                return false;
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
        queue = Volley.newRequestQueue(this);
        downloadedMaps = new OfflineMapDao(this);

        setContentView(R.layout.activity_map_manager);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        typeSpinner = (Spinner) findViewById(R.id.spinner);
        TypeSpinnerAdapter typeSpinnerAdapter = new TypeSpinnerAdapter(this, getResources()
                .getStringArray(R.array.spinner_type_entries));
        typeSpinner.setAdapter(typeSpinnerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // SEARCH is only the initial value; both branches below overwrite it.
        MapListFragment.ListMode mode = MapListFragment.ListMode.SEARCH;
        if (savedInstanceState == null) {
            // A separate, short-lived DAO serves this count and is closed in finally. On first
            // launch, at least one type-one map opens the update tab, e.g. a count of 3 gives
            // UPDATE and a count of 0 gives SEARCH.
            OfflineMapDao mapDao = new OfflineMapDao(this);
            try {
                if (mapDao.countTypeOneMaps() > 0) {
                    mode = MapListFragment.ListMode.UPDATE;
                } else {
                    mode = MapListFragment.ListMode.SEARCH;
                }
                fragment = MapListFragment.newInstance(MapListFragment.MapCategory.DATA, mode);
                getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
            } finally {
                mapDao.close();
            }
        } else {
            // Reads the mode saved by onSaveInstanceState and reapplies it to the restored
            // fragment.
            mode = (MapListFragment.ListMode) savedInstanceState.getSerializable("mode");
            fragment = (MapListFragment) getSupportFragmentManager().findFragmentById(R.id.content);
            fragment.setListMode(mode);
        }
        // The tab listener is only attached further down, so selecting a tab here does not trigger
        // selectTab. This switch therefore applies the spinner and title changes itself.
        // getTabAt(mode.ordinal()) relies on the ListMode order matching the tab order used in
        // selectTab (INSTALLED at 1, SEARCH at 2).
        switch (mode) {
            case UPDATE:
                tabLayout.getTabAt(0).select();
                typeSpinner.setVisibility(View.GONE);
                setTitle(R.string.app_name);
                break;
            case INSTALLED:
            case SEARCH:
                // INSTALLED and SEARCH select their tab and fall through on purpose, so they also
                // show the spinner and clear the title.
                tabLayout.getTabAt(mode.ordinal()).select();
            default:
                typeSpinner.setVisibility(View.VISIBLE);
                setTitle(null);
                break;
        }

        // Position 0 selects DATA and 1 selects STYLE, matching the order of spinner_type_entries.
        // Any other position leaves the category unchanged.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        fragment.setMapCategory(MapListFragment.MapCategory.DATA);
                        break;
                    case 1:
                        fragment.setMapCategory(MapListFragment.MapCategory.STYLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Only a change of tab reconfigures the fragment; selecting the current tab again does
        // nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_manager, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        queue.stop();
        // Stops dispatching first, then cancels every queued request with a filter that accepts
        // all of them.
        queue.cancelAll(request -> true);
        // Closes the DAO opened in onCreate.
        downloadedMaps.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_upgrade:
                if (isUpgraded()) {
                    onUpgradeAlreadyOwned();
                } else {
                    startUpgrade();
                }
                return true;
            case R.id.about:
                AboutDialogFragment.show(getSupportFragmentManager());
                return true;
            case R.id.action_hill_shading:
                startActivity(new Intent(this, HillShadingActivity.class));
                return true;
            // Opens whichever engine app the preferences name. An engine matching neither case
            // still consumes the click without doing anything.
            case R.id.action_map_app:
                switch (MapPreferences.getMapEngine(this)) {
                    case ORUXMAPS:
                        OruxMapsUtil.openOruxMaps(this);
                        return true;
                    case LOCUS:
                        LocusUtil.openLocus(this);
                        return true;
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem upgradeItem = menu.findItem(R.id.action_upgrade);
        // Unlike the other activities, which test !isUpgraded(), visibility here is decided by the
        // base class's shouldShowUpgrade.
        upgradeItem.setVisible(shouldShowUpgrade());
        MenuItem launchApp = menu.findItem(R.id.action_map_app);
        // The launch item is titled with the current engine's name and shown only while that
        // engine's app is installed. For any other engine value its visibility is left as
        // inflated.
        launchApp.setTitle(MapPreferences.getCurrentEngineName(this));
        switch (MapPreferences.getMapEngine(this)) {
            case ORUXMAPS:
                if (OruxMapsUtil.isOruxMapsInstalled(this)) {
                    launchApp.setVisible(true);
                } else {
                    launchApp.setVisible(false);
                }
                break;
            case LOCUS:
                if (LocusUtil.isLocusInstalled(this)) {
                    launchApp.setVisible(true);
                } else {
                    launchApp.setVisible(false);
                }
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the key that onCreate reads back on recreation. The fragment then writes its own
        // state into the same bundle.
        outState.putSerializable("mode", fragment.getListMode());
        fragment.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilds the menu on every start, so the engine name and launch item match the
        // preferences and installed apps after returning from another screen.
        invalidateOptionsMenu();
        MapPreferences.isAutoInstallMapStyle(this);
        showCrashReportPrompt();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: data URI, and the filter only matches them once this
        // scheme is added.
        intentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so each start registers the receiver exactly
        // once.
        unregisterReceiver(packageReceiver);
    }

    @Override
    protected void onPurchaseStateChanged() {
        super.onPurchaseStateChanged();
        invalidateOptionsMenu();
    }

}
