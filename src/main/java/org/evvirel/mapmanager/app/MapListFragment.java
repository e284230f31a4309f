/*
 * Shows the catalogue of maps and styles in a RecyclerView, filtered by a list mode (updates,
 * installed, search) and by a category (map data or styles), and starts installs from the list.
 * loadMaps wraps every repository product in a MapItem with its install record. filterItems copies
 * matching items from allItems into visibleItems, and sortAndNotify orders both lists by distance,
 * then by name. Service broadcasts reach connectivityReceiver, which finds the item by map id,
 * updates it, and then redraws one row or refilters. Sizes and modification times come from an
 * HTTP cache or from per-item network requests, whose results go back into that cache.
 */
package org.evvirel.mapmanager.app;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.evvirel.mapmanager.BaseProduct;
import org.evvirel.mapmanager.DownloadInfo;
import org.evvirel.mapmanager.LatLng;
import org.evvirel.mapmanager.LocusMap;
import org.evvirel.mapmanager.MapPreferences;
import org.evvirel.mapmanager.MapProduct;
import org.evvirel.mapmanager.MapSource;
import org.evvirel.mapmanager.R;
import org.evvirel.mapmanager.database.HttpCacheDatabase;
import org.evvirel.mapmanager.database.HttpCacheEntry;
import org.evvirel.mapmanager.database.MapInfo;
import org.evvirel.mapmanager.dialog.PromptDialogFragment;
import org.evvirel.mapmanager.service.MapInstallService;
import org.evvirel.mapmanager.util.FileUtil;
import org.evvirel.mapmanager.util.HttpUtil;
import org.evvirel.mapmanager.util.LocusUtil;
import org.evvirel.mapmanager.util.NetworkUtil;

public class MapListFragment extends OruxMapsFragment {

    private RecyclerView recyclerView;
    private View rootView;
    private View messageCard;
    private ImageView messageIcon;
    private TextView messageText;

    /**
     * allItems holds every product and visibleItems the filtered subset the adapter shows; both
     * share the same MapItem objects, so a field change on an item shows in both lists.
     */
    private List<MapItem> allItems = new ArrayList<>();
    private List<MapItem> visibleItems = new ArrayList<>();
    private MapSource mapEngine;
    /**
     * Index into visibleItems of an install waiting on the mobile-data prompt or the storage
     * permission; -1 means none is pending.
     */
    private int pendingPosition = -1;
    private HttpCacheDatabase cache;

    private MapCategory mapCategory;
    private ListMode listMode;
    private String filterText;
    /**
     * Starts false and is changed only by the connectivity broadcast; while false,
     * onBindViewHolder starts no size and time requests.
     */
    private boolean connected = false;
    /**
     * Loaded in onAttach and replaced by onCountryResolved; while it is null, loadMaps computes no
     * distances.
     */
    private Location location;

    /**
     * Each service broadcast names a map by EXTRA_MAP_ID, and ids not found in allItems are
     * ignored. Downloading, installing and error broadcasts only change the row's status text.
     * Installed and uninstalled broadcasts clear that text and reload the install record, because
     * these can move the map into or out of a list.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Stored for onBindViewHolder, which fetches missing sizes and times only while
                // this is true.
                connected = NetworkUtil.isNetworkAvailable(context);
            } else if ("org.evvirel.mapmanager.BROADCAST_MAP_DOWNLOADING".equals(action)
                    || "org.evvirel.mapmanager.BROADCAST_MAP_INSTALLING".equals(action)
                    || "org.evvirel.mapmanager.BROADCAST_HILL_SHADING_INSTALLING".equals(action)) {
                String mapId = intent.getStringExtra("org.evvirel.mapmanager.EXTRA_MAP_ID");
                int idx = indexOfMapId(allItems, mapId);
                if (idx == -1) return;
                MapItem info = allItems.get(idx);
                if ("org.evvirel.mapmanager.BROADCAST_MAP_INSTALLING".equals(action)) {
                    // installInfo is refreshed from downloadedMaps before the row is redrawn with
                    // the new message.
                    info.installInfo = downloadedMaps.findMap(mapId);
                }
                setItemMessage(info.map, intent.getStringExtra("org.evvirel.mapmanager.EXTRA_MESSAGE"));
            } else if ("org.evvirel.mapmanager.BROADCAST_MAP_INSTALLED".equals(action)
                    || "org.evvirel.mapmanager.BROADCAST_HILL_SHADING_INSTALLED".equals(action)) {
                String mapId = intent.getStringExtra("org.evvirel.mapmanager.EXTRA_MAP_ID");
                int idx = indexOfMapId(allItems, mapId);
                if (idx == -1) return;
                MapItem info = allItems.get(idx);
                info.installInfo = downloadedMaps.findMap(mapId);
                info.statusMessage = null;
                // After an install the map may no longer be newer than its install record, so
                // UPDATE always refilters. INSTALLED and SEARCH only redraw a visible row; a
                // hidden one triggers a refilter, which can bring it into the installed list.
                switch (listMode) {
                    case UPDATE:
                        filterItems(false);
                        break;
                    case INSTALLED:
                        if (notifyItemIfVisible(info.map)) return;
                        filterItems(false);
                        break;
                    case SEARCH:
                        if (notifyItemIfVisible(info.map)) return;
                        filterItems(false);
                        break;
                }
            } else if ("org.evvirel.mapmanager.BROADCAST_MAP_UNINSTALLED".equals(action)) {
                String mapId = intent.getStringExtra("org.evvirel.mapmanager.EXTRA_MAP_ID");
                int idx = indexOfMapId(allItems, mapId);
                if (idx == -1) return;
                MapItem info = allItems.get(idx);
                info.installInfo = null;
                info.statusMessage = null;
                // In SEARCH mode a visible row is only redrawn. Otherwise the list is refiltered, so
                // that the map leaves the installed and update lists.
                if (listMode == ListMode.SEARCH && notifyItemIfVisible(info.map)) return;
                filterItems(false);
            } else if ("org.evvirel.mapmanager.BROADCAST_MAP_INSTALL_ERROR".equals(action)
                    || "org.evvirel.mapmanager.BROADCAST_HILL_SHADING_INSTALL_ERROR".equals(action)) {
                String mapId = intent.getStringExtra("org.evvirel.mapmanager.EXTRA_MAP_ID");
                int idx = indexOfMapId(allItems, mapId);
                if (idx == -1) return;
                MapItem info = allItems.get(idx);
                // The install record is reread and the error text is put on the row, without
                // refiltering.
                info.installInfo = downloadedMaps.findMap(mapId);
                setItemMessage(info.map, intent.getStringExtra("org.evvirel.mapmanager.EXTRA_MESSAGE"));
            }
        }
    };

    /**
     * Category and mode are carried in the arguments bundle and read back in onCreate, so they
     * survive the system recreating the fragment.
     */
    public static MapListFragment newInstance(MapCategory category, ListMode mode) {
        Bundle args = new Bundle();
        args.putSerializable("type", category);
        args.putSerializable("mode", mode);
        MapListFragment fragment = new MapListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Order matters. The mobile-data prompt comes first, then the storage permission; each stores
     * pendingPosition and returns. Their callbacks call back in with showMobileDataPrompt false,
     * so the prompt is not asked twice. Only when both checks pass is the item at position in
     * visibleItems downloaded and pendingPosition reset to -1.
     */
    private void startInstall(int position, boolean showMobileDataPrompt) {
        Context context = getContext();
        if (context == null) return;
        // Ask before downloading over mobile data; the answer comes back through onActivityResult
        if (showMobileDataPrompt && NetworkUtil.isMobileDataConnected(context)) {
            pendingPosition = position;
            // Request code 3 on the target fragment sends the answer to onActivityResult. Yes and
            // the never-show result both carry -1, which equals Activity.RESULT_OK; no carries 0.
            PromptDialogFragment.newBuilder(getActivity()).setMessage(R.string.mobile_data_prompt)
                    .setNeverShowOption(R.string.mobile_data_prompt_never_show, R.layout.dialog_promot_checkbox, R.id.checkbox, R.string.never_show)
                    .setNeverShowResult(-1).setPositiveButton(R.string.yes, -1)
                    .setNegativeButton(R.string.no, 0).setTargetFragment(3, this).show();
            return;
        }
        // Request code 2 is the one matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            pendingPosition = position;
            return;
        }
        BaseProduct info = visibleItems.get(position).map;
        downloadMap(context, info);
        pendingPosition = -1;
    }

    /**
     * Predictive and change animations are off, so notifyItemChanged calls from status broadcasts
     * redraw a row in place instead of cross-fading it.
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), layoutManager.getOrientation());
        MapAdapter adapter = new MapAdapter(LayoutInflater.from(getActivity()));
        // Stable ids come from getItemId, so a row keeps its identity when sortAndNotify reorders
        // the list.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // Scroll state is not saved, because reload() in onResume rebuilds the list anyway.
        recyclerView.setSaveEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(dividerItemDecoration);

        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
    }

    /**
     * Searches visibleItems, not allItems, so a message for a map that is filtered out is dropped
     * rather than stored on the item.
     */
    private void setItemMessage(BaseProduct map, String message) {
        int position = indexOfMapId(visibleItems, map.getId());
        if (position != -1) {
            visibleItems.get(position).statusMessage = message;
            recyclerView.getAdapter().notifyItemChanged(position);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_map_list, container, false);
        // Pull to refresh is disabled; the list reloads only through onResume.
        rootView.findViewById(R.id.swiperefresh).setEnabled(false);
        messageCard = rootView.findViewById(R.id.message_card);
        messageIcon = rootView.findViewById(R.id.message_icon);
        messageText = rootView.findViewById(R.id.message_text);
        recyclerView = rootView.findViewById(R.id.list);
        setupRecyclerView(recyclerView);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 3) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The saved position is checked against the current visibleItems size, since the list can
        // be refiltered while the dialog is open. A no answer leaves pendingPosition unchanged.
        if (resultCode == Activity.RESULT_OK && pendingPosition >= 0 && pendingPosition < visibleItems.size()) {
            startInstall(pendingPosition, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Reads the permission state directly rather than grantResults; if it is granted, the
        // install resumes at pendingPosition without the mobile-data prompt.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startInstall(pendingPosition, false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.location = MapPreferences.getLastLocation(context);
        this.mapEngine = MapPreferences.getMapEngine(context);
        // Opened here and closed in onDetach().
        this.cache = new HttpCacheDatabase(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A fragment built by newInstance always has both keys; onActivityCreated may replace
        // these values from saved state.
        mapCategory = (MapCategory) args.getSerializable("type");
        listMode = (ListMode) args.getSerializable("mode");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The listener is set each time the menu is prepared. Every keystroke refilters, and an
        // empty query brings back the full list for the mode.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            public boolean onQueryTextChange(String newText) {
                filterText = newText;
                filterItems(false);
                return true;
            }
        });
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void onCountryResolved(String country, String countryCode, Location location) {
        // The location is saved so the next onAttach starts with it; then distances are recomputed
        // and both lists resorted.
        this.location = location;
        MapPreferences.saveLastLocation(getContext(), location);
        updateDistances();
        sortAndNotify();
    }

    public void setListMode(ListMode mode) {
        if (mode != this.listMode) {
            this.listMode = mode;
            // Skipped while allItems is empty, as before the first reload; the new mode then takes
            // effect when onResume reloads.
            if (allItems.size() > 0) filterItems(true);
        }
    }

    public void setMapCategory(MapCategory category) {
        if (category != this.mapCategory) {
            this.mapCategory = category;
            // Unlike setListMode, this refilters even when no items are loaded. filterItems
            // touches messageCard and the adapter, so the views from onCreateView must already
            // exist.
            filterItems(true);
        }
    }

    public ListMode getListMode() {
        return this.listMode;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closes the cache opened in onAttach.
        cache.close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved values override those read from the arguments in onCreate, so a mode or category
        // set through the setters survives recreation.
        if (savedInstanceState != null) {
            mapCategory = (MapCategory) savedInstanceState.getSerializable("type");
            listMode = (ListMode) savedInstanceState.getSerializable("mode");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebuilds the items from the repository and install records before the
        // receivers are registered.
        reload();
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.evvirel.mapmanager.BROADCAST_MAP_DOWNLOADING");
        filter.addAction("org.evvirel.mapmanager.BROADCAST_MAP_INSTALLING");
        filter.addAction("org.evvirel.mapmanager.BROADCAST_MAP_INSTALLED");
        filter.addAction("org.evvirel.mapmanager.BROADCAST_MAP_UNINSTALLED");
        filter.addAction("org.evvirel.mapmanager.BROADCAST_MAP_INSTALL_ERROR");
        filter.addAction("org.evvirel.mapmanager.BROADCAST_HILL_SHADING_INSTALLING");
        filter.addAction("org.evvirel.mapmanager.BROADCAST_HILL_SHADING_INSTALLED");
        filter.addAction("org.evvirel.mapmanager.BROADCAST_HILL_SHADING_INSTALL_ERROR");
        // The same receiver is registered twice, once for the app's own broadcasts and once for
        // connectivity changes. onPause() must undo both.
        registerReceiver(connectivityReceiver, filter);
        getContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("type", mapCategory);
        outState.putSerializable("mode", listMode);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both registrations from onResume() are removed here, in matching pairs.
        getContext().unregisterReceiver(connectivityReceiver);
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Builds visibleItems in two passes. The mode rule picks items from allItems, then a non-empty
     * filterText keeps only maps that match it. UPDATE keeps installed maps whose remote time is
     * newer than the install time (installed at 1000 ms, modified at 2000 ms: kept) and ignores
     * the category. INSTALLED keeps installed items of the category. SEARCH keeps non-hidden items
     * of the category, and drops Locus styles when Locus is not installed.
     */
    private void filterItems(boolean showSnackbar) {
        long startTime = System.currentTimeMillis();
        List<MapItem> sourceList = new ArrayList<>();
        switch (listMode) {
            case UPDATE:
                for (MapItem p : allItems) {
                    if (p.installInfo != null && p.map.getLastModified() != null
                            && p.map.getLastModified().getTime() > p.installInfo.getTime()) {
                        sourceList.add(p);
                    }
                }
                break;
            case INSTALLED:
                for (MapItem p : allItems) {
                    // DATA keeps only MapProduct and STYLE only LocusMap; these two cases cover
                    // every MapCategory value.
                    switch (mapCategory) {
                        case DATA:
                            if ((p.map instanceof MapProduct) == false) continue;
                            break;
                        case STYLE:
                            if ((p.map instanceof LocusMap) == false) continue;
                            break;
                    }
                    if (p.installInfo == null) continue;
                    sourceList.add(p);
                }
                break;
            case SEARCH:
                for (MapItem p : allItems) {
                    switch (mapCategory) {
                        case DATA:
                            if ((p.map instanceof MapProduct) == false) continue;
                            break;
                        case STYLE:
                            if ((p.map instanceof LocusMap) == false) continue;
                            break;
                    }
                    if (p.map.isHidden()) continue;
                    if ((p.map instanceof LocusMap) && ((LocusMap) p.map).isLocus()) {
                        if (LocusUtil.isLocusInstalled(getContext()) == false) continue;
                    }
                    sourceList.add(p);
                }
                break;
        }

        // Cleared and refilled in place, because the adapter reads this same list object.
        visibleItems.clear();
        for (MapItem p : sourceList) {
            if (filterText != null && filterText.length() > 0) {
                if (p.map.matchesQuery(filterText) == false) continue;
            }
            visibleItems.add(p);
        }
        updateEmptyState(showSnackbar);
        sortAndNotify();

        long endTime = System.currentTimeMillis();
        Log.d("MapList", "Filtered in " + (endTime - startTime) + "ms");
    }

    private void reload() {
        loadMaps();
        filterItems(true);
    }

    /**
     * Builds a fresh item for each repository product and looks up its install record by map id.
     */
    private void loadMaps() {
        long startTime = System.currentTimeMillis();
        MapItem info;
        allItems.clear();
        // Every reload builds fresh MapItems, so statusMessage and the requesting flag do not
        // survive it.
        for (BaseProduct p : mapRepository.getAllMaps()) {
            info = new MapItem(p, downloadedMaps.findMap(p.getId()));
            allItems.add(info);
        }
        // restore size and time from the HTTP cache, or refresh installed maps that have none
        for (MapItem p : allItems) {
            // The key is the map URL string, the same key onResponse writes with cache.put.
            HttpCacheEntry entry = cache.get(p.map.getUri().toString(), true);
            // A cache hit supplies the time and size without a request. A miss for an installed
            // map starts a request at once, while a miss for a map that is not installed waits
            // until its row is bound while online.
            if (entry != null) {
                p.map.setLastModified(entry.getTime());
                p.map.setSize(entry.getSize());
            } else if (p.installInfo != null) { // no cache but installed
                Log.d("MapList", "Refreshing " + p.map.getId() + " due to no cache.");
                p.requestSizeAndTime();
            }
        }
        // Without a location every distance stays at its default of 0.0, so the comparator orders
        // purely by name.
        if (location != null) updateDistances();
        long endTime = System.currentTimeMillis();
        Log.d("MapList", "Populated in " + (endTime - startTime) + "ms");
    }

    /**
     * Sorts both lists with the same comparator, then redraws every row.
     */
    private void sortAndNotify() {
        Collections.sort(allItems, new DistanceComparator());
        Collections.sort(visibleItems, new DistanceComparator());
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Returns true when the map has a row that was redrawn, so callers can skip a full refilter;
     * false means the map is not shown.
     */
    private boolean notifyItemIfVisible(BaseProduct map) {
        int position = indexOfMapId(visibleItems, map.getId());
        if (position != -1) {
            recyclerView.getAdapter().notifyItemChanged(position);
            return true;
        }
        return false;
    }

    /**
     * Linear scan by map id that returns the first match or -1; a null mapId never matches, since
     * equals(null) is false.
     */
    private int indexOfMapId(List<MapItem> list, String mapId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).map.getId().equals(mapId)) return i;
        }
        return -1;
    }

    /**
     * Distance in meters from location to a MapProduct's center. Any other product gets
     * Double.MAX_VALUE, so styles sort after all map data and among themselves by name. location
     * must be non-null.
     */
    private void updateDistances() {
        for (MapItem p : allItems) {
            double cost = Double.MAX_VALUE;
            if (p.map instanceof MapProduct) {
                LatLng center = ((MapProduct) p.map).getCenter();
                Location mapLocation = new Location("");
                mapLocation.setLatitude(center.getLatitude());
                mapLocation.setLongitude(center.getLongitude());
                cost = mapLocation.distanceTo(location);
            }
            p.distance = cost;
        }
    }

    private void showMapDetail(int position) {
        MapItem map = visibleItems.get(position);
        Intent intent = new Intent(getContext(), MapDetailActivity.class);
        intent.putExtra(MapDetailActivity.EXTRA_BASE, map.map);
        // Request code 0 is not handled in onActivityResult and falls through to the superclass.
        startActivityForResult(intent, 0);
    }

    /**
     * Cancels through the download service and clears the row's status text at once, without
     * waiting for a broadcast.
     */
    private void cancelDownload(int position) {
        MapItem map = visibleItems.get(position);
        downloadService.cancelMapDownload(map.map);
        map.statusMessage = null;
        recyclerView.getAdapter().notifyItemChanged(position);
    }

    /**
     * Counts installed items of the category, whatever the mode or filter text, to choose the
     * empty message. A search text gives the no-match text, installed items give the no-updates
     * text, and otherwise the not-installed text. When items are shown, the card hides and, if
     * asked, a snackbar shows the total installed size in INSTALLED mode or free space in SEARCH
     * mode; UPDATE shows none.
     */
    private void updateEmptyState(boolean showSnackbar) {
        int installedCount = 0;
        for (MapItem p : allItems) {
            if (p.installInfo == null) continue;
            switch (mapCategory) {

                case DATA:
                    if ((p.map instanceof MapProduct) == false) continue;
                    break;

                case STYLE:
                    if ((p.map instanceof LocusMap) == false) continue;
                    break;
            }
            installedCount++;
        }
        if (visibleItems.isEmpty()) {
            messageCard.setVisibility(View.VISIBLE);
            if (filterText != null && filterText.length() > 0) {
                messageIcon.setVisibility(View.VISIBLE);
                messageIcon.setImageResource(R.drawable.ic_broken_heart);
                messageText.setText(mapCategory == MapCategory.DATA ? R.string.no_matched_map_data : R.string.no_matched_map_style);
            } else if (installedCount > 0) {
                messageIcon.setVisibility(View.VISIBLE);
                messageIcon.setImageResource(R.drawable.ic_party_popper);
                messageText.setText(R.string.no_map_updates);
            } else {
                messageIcon.setVisibility(View.VISIBLE);
                messageIcon.setImageResource(R.drawable.ic_broken_heart);
                messageText.setText(mapCategory == MapCategory.DATA ? R.string.no_installed_map_data : R.string.no_installed_map_style);
            }
        } else {
            messageCard.setVisibility(View.GONE);
            if (showSnackbar) {
                String message;
                switch (listMode) {
                    case UPDATE:
                        return;
                    case INSTALLED:
                        long totalSize = 0;
                        for (MapItem p : visibleItems) {
                            // Every visible item in INSTALLED mode has a non-null installInfo,
                            // because filterItems drops the others.
                            totalSize += p.installInfo.getSize();
                        }
                        message = getString(R.string.data_usage, FileUtil.formatSize(totalSize));
                        break;
                    case SEARCH:
                        long totalSpace = FileUtil.getAvailableBytes();
                        message = getString(R.string.free_space, FileUtil.formatSize(totalSpace));
                        break;
                    default:
                        return;
                }
                Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Holds the views of one list_item_map row so binding does not repeat findViewById.
     */
    private class MapViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;
        ImageView icon;
        TextView titleText;
        TextView subtitleText;
        TextView statusText;
        Button actionButton;

        public MapViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progress);
            icon = view.findViewById(R.id.icon);
            titleText = view.findViewById(R.id.desc);
            subtitleText = view.findViewById(R.id.background);
            statusText = view.findViewById(R.id.status);
            actionButton = view.findViewById(R.id.action);
        }
    }

    /**
     * Reads visibleItems directly, so every change to that list must be followed by a notify call.
     */
    private class MapAdapter extends RecyclerView.Adapter<MapViewHolder> {

        private LayoutInflater inflater;

        public MapAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        @Override
        public long getItemId(int position) {
            final MapItem info = visibleItems.get(position);
            // The map id's string hash is widened to long and serves as the stable id RecyclerView
            // uses across reorders.
            return info.map.getId().hashCode();
        }

        @Override
        public MapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.list_item_map, parent, false);
            return new MapViewHolder(v);
        }

        /**
         * Status text follows a precedence. An active download shows waiting. A known remote time
         * shows up to date with the install date when the install is at least as new, or else the
         * remote size and date. With no remote time the row shows installed or not installed. The
         * button then offers install, update or cancel.
         */
        @Override
        public void onBindViewHolder(final MapViewHolder holder, final int position) {
            MapItem item = visibleItems.get(position);
            final BaseProduct product = item.map;
            MapInfo info = item.installInfo;
            // True while downloadService reports a download for this map's URI; it picks both the
            // status text and the cancel button.
            boolean active = downloadService.isDownloading(product.getUri());
            if (product instanceof MapProduct) {
                int icon = mapRepository.getMapIcon((MapProduct) product);
                // An icon id of 0 means the repository has none, so the generic map icon is shown
                // without the border.
                if (icon != 0) {
                    holder.icon.setImageResource(icon);
                    holder.icon.setBackgroundResource(R.drawable.border);
                } else {
                    holder.icon.setImageResource(R.drawable.ic_map_black_36dp);
                    holder.icon.setBackgroundResource(0);
                }
            } else {
                holder.icon.setImageResource(R.drawable.ic_brush_black_36dp);
                holder.icon.setBackgroundResource(0);
            }
            holder.titleText.setText(product.getName());
            holder.subtitleText.setText(product.getProvider().getName());
            if (active) {
                holder.statusText.setText(R.string.waiting);
            } else if (product.getLastModified() != null) {
                // Example: an install time of 5000 against a remote time of 4000 counts as up to
                // date, and equal times do too.
                if (info != null && info.getTime() >= product.getLastModified().getTime()) {
                    holder.statusText.setText(getString(R.string.size_and_time, getString(R.string.up_to_date),
                            DateUtils.formatDateTime(getContext(), info.getTime(), 0)));
                } else {
                    holder.statusText.setText(getString(R.string.size_and_time, FileUtil.formatSize(product.getSize()),
                            DateUtils.formatDateTime(getContext(), product.getLastModified().getTime(), 0)));
                }
            } else if (info == null) {
                holder.statusText.setText(R.string.not_installed);
            } else {
                holder.statusText.setText(R.string.installed);
            }
            if (active == false) {
                // A map whose id matches MapInstallService.getInstallingMapId() shows the progress
                // bar and no button.
                if (product.getId().equals(MapInstallService.getInstallingMapId())) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.actionButton.setVisibility(View.GONE);
                } else if (info == null) {
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.actionButton.setText(R.string.install);
                    holder.actionButton.setOnClickListener(v -> {
                        startInstall(position, true);
                    });
                    // Install stays disabled until the remote time has been fetched.
                    holder.actionButton.setEnabled(product.getLastModified() != null);
                } else {
                    holder.actionButton.setEnabled(true);
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    // Update is offered only when the remote time is strictly newer than the
                    // install time, the same test the UPDATE filter uses.
                    if (product.getLastModified() != null && product.getLastModified().getTime() > info.getTime()) {
                        holder.actionButton.setVisibility(View.VISIBLE);
                        holder.actionButton.setText(R.string.update);
                        holder.actionButton.setOnClickListener(v -> {
                            startInstall(position, true);
                        });
                    } else {
                        holder.actionButton.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.actionButton.setEnabled(true);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setText(R.string.cancel);
                holder.actionButton.setOnClickListener(v -> {
                    cancelDownload(position);
                });
            }
            // Applied last, so a service message replaces whatever status the branches above
            // chose.
            if (item.statusMessage != null) {
                holder.statusText.setText(item.statusMessage);
            }
            holder.itemView.setOnClickListener(v -> {
                showMapDetail(position);
            });

            // Size and time are fetched lazily, only for rows that get bound while a network is
            // up. The requesting flag in requestSizeAndTime stops repeat requests when a row is
            // rebound.
            if (connected && item.map.getLastModified() == null) {
                item.requestSizeAndTime();
            }
        }
    }

    /**
     * Orders by ascending distance and breaks ties by case-sensitive name order. For example, two
     * maps both 1200.0 m away sort by name, and any style at Double.MAX_VALUE comes after them.
     */
    private class DistanceComparator implements Comparator<MapItem> {
        public int compareItems(MapItem first, MapItem second) {
            int byRange = Double.compare(first.distance, second.distance);
            return (byRange == 0) ? first.map.getName().compareTo(second.map.getName()) : byRange;
        }

        @Override
        public int compare(MapItem o1, MapItem o2) {
            return compareItems(o1, o2);
        }
    }

    /**
     * Pairs a product with its install record and row state, and acts as both Volley listeners for
     * its own size and time request, so the answer reaches the right item.
     */
    private class MapItem implements Response.ErrorListener, Response.Listener<DownloadInfo> {

        BaseProduct map;
        MapInfo installInfo;
        String statusMessage;
        boolean requesting;
        double distance;

        MapItem(BaseProduct map, MapInfo installInfo) {
            this.map = map;
            this.installInfo = installInfo;
        }

        /**
         * The requesting flag allows one request at a time per item. It resets on error or
         * response, so a later bind can ask again while the time is still unknown.
         */
        void requestSizeAndTime() {
            if (!requesting) {
                requesting = true;
                HttpUtil.requestSizeAndTime(requestQueue, map, this, this);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The error text becomes the row's status if the row is visible.
            setItemMessage(map, error.getMessage());
            requesting = false;
        }

        @Override
        public void onResponse(DownloadInfo response) {
            requesting = false;
            // Exceptions from the cache write or the refilter are logged and not rethrown from the
            // Volley callback.
            try {
                // Stores the map's current last-modified time and size under its URL string, the
                // key loadMaps reads, so later reloads find them without a request.
                cache.put(map.getUri().toString(), map.getLastModified(), map.getSize(), null, null);
                // A row not shown is refiltered, since the new date can list it under Updates.
                if (notifyItemIfVisible(map)) return;
                filterItems(false);
            } catch (Exception e) {
                Log.e("MapList", "Failed to handle response.", e);
            }
        }
    }

    /**
     * Chooses which product type filterItems and updateEmptyState keep: DATA for MapProduct, STYLE
     * for LocusMap.
     */
    public enum MapCategory {

        DATA, STYLE;
    }

    /**
     * UPDATE lists installed maps with a newer remote time, INSTALLED lists installed items, and
     * SEARCH lists every non-hidden item of the category.
     */
    public enum ListMode {

        UPDATE, INSTALLED, SEARCH;
    }
}
