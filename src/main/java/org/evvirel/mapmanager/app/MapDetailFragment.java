/*
 * Shows one map product passed in the fragment arguments and lets the user install, update,
 * cancel, or uninstall it, along with its hill shading tiles and a linked map style. updateViews
 * is the central refresh. It recomputes the consistency flag, fills the product, installed-file
 * and status rows, then calls updateCountries, updateMapStyle and updateHillShading, and finally
 * invalidates the options menu so onPrepareOptionsMenu can decide on the preview item. updateViews
 * runs in onResume, again after a network size-and-time check, and whenever the broadcast receiver
 * hears a state change for this map. cancelDownload and uninstall announce their results by
 * broadcast, which the same receiver turns back into a refresh. The databases and the image cache
 * are opened in onAttach and closed in onDetach.
 */
package org.evvirel.mapmanager.app;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.evvirel.mapmanager.ApkProvider;
import org.evvirel.mapmanager.BaseProduct;
import org.evvirel.mapmanager.HillShadingManager;
import org.evvirel.mapmanager.HillShadingProvider;
import org.evvirel.mapmanager.LocusMap;
import org.evvirel.mapmanager.MapPreferences;
import org.evvirel.mapmanager.MapProduct;
import org.evvirel.mapmanager.R;
import org.evvirel.mapmanager.database.HillShadingDatabase;
import org.evvirel.mapmanager.database.HttpCacheDatabase;
import org.evvirel.mapmanager.database.HttpCacheEntry;
import org.evvirel.mapmanager.database.MapInfo;
import org.evvirel.mapmanager.util.FileUtil;
import org.evvirel.mapmanager.util.HttpUtil;
import org.evvirel.mapmanager.util.MapFileUtil;
import org.evvirel.mapmanager.util.NetworkUtil;
import org.evvirel.mapmanager.service.MapInstallService;
import org.evvirel.mapmanager.widget.NetworkImageBackground;

public class MapDetailFragment extends MapInstallFragment {

    private View rootView;
    private LayoutInflater inflater;
    private NetworkImageBackground background;
    private TextView providerView;
    private Button uninstallButton;
    private TextView dateView;
    private Button installButton;
    private TextView urlView;
    private TextView sizeView;
    private LinearLayout countryContainer;
    private TextView installedPathView;
    private TextView installedSizeView;
    private TextView statusView;
    /**
     * Product on display, read from the "base" argument in onAttach. Every update method
     * dereferences it, so it must be set before any view callback runs.
     */
    private BaseProduct map;
    private BitmapFileCache imageCache;
    private HttpCacheDatabase mapInfoCache;
    private HillShadingDatabase hillShadingDatabase;
    /**
     * Cached result of isConsistent(map) from the last updateViews. It is read by
     * updateHillShading and onPrepareOptionsMenu, and stays false until the first updateViews.
     */
    private boolean consistent;
    private File hillShadingDir;
    /**
     * Style product linked to this map, set by updateMapStyle. While it is null, the style row is
     * hidden and the preview item is not offered.
     */
    private LocusMap mapStyle;
    private TextView mapStyleView;
    private Button installHillShadingButton;
    private TextView hillShadingView;
    private HillShadingManager hillShadingManager;

    /**
     * Stores the product under "base" and the installed record under "offlineMap". onAttach reads
     * "base" back by that key, so the two keys must match.
     */
    public static MapDetailFragment newInstance(BaseProduct map, MapInfo offlineMap) {
        MapDetailFragment fragment = new MapDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("base", map);
        args.putParcelable("offlineMap", offlineMap);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each broadcast names a map through the id extra, and only broadcasts for this map or its
     * style are acted on. Finished, failed or removed states lead to a full updateViews. Download
     * and install progress only adjusts the status text and buttons directly, without re-reading
     * storage. A style broadcast refreshes the style row and the menu.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("org.evvirel.mapmanager.EXTRA_MAP_ID");
            // A missing id extra gives null, so this test fails, and the style test below fails as
            // well.
            if (map.getId().equals(id)) {
                String action = intent.getAction();
                // cancelDownload sends INSTALL_ERROR for this id, so a cancelled download also
                // ends up here and triggers a rebuild.
                if (action.equals("org.evvirel.mapmanager.BROADCAST_MAP_INSTALLED") || action.equals("org.evvirel.mapmanager.BROADCAST_MAP_INSTALL_ERROR") || action.equals("org.evvirel.mapmanager.BROADCAST_MAP_UNINSTALLED")) {
                    updateViews();
                } else if (action.equals("org.evvirel.mapmanager.BROADCAST_MAP_DOWNLOADING")) {
                    String message = intent.getStringExtra("org.evvirel.mapmanager.EXTRA_MESSAGE");
                    statusView.setText(message);
                    installButton.setVisibility(View.GONE);
                    uninstallButton.setVisibility(View.VISIBLE);
                    uninstallButton.setText(R.string.cancel);
                    // While downloading, the uninstall button is reused as a cancel button.
                    // updateViews later rebinds its listener to uninstall() or
                    // cancelDownload() according to the current state.
                    uninstallButton.setOnClickListener(v -> cancelDownload());
                } else if (action.equals("org.evvirel.mapmanager.BROADCAST_MAP_INSTALLING")) {
                    // While installing, both buttons are hidden, so no cancel is offered at this
                    // stage.
                    installButton.setVisibility(View.GONE);
                    uninstallButton.setVisibility(View.GONE);
                    statusView.setText(intent.getStringExtra("org.evvirel.mapmanager.EXTRA_MESSAGE"));
                } else if (action.equals("org.evvirel.mapmanager.BROADCAST_HILL_SHADING_INSTALLING")) {
                    // Only the text and button change here. Whether the whole row is visible is
                    // still decided by updateHillShading.
                    hillShadingView.setVisibility(View.VISIBLE);
                    hillShadingView.setText(R.string.waiting);
                    installHillShadingButton.setVisibility(View.GONE);
                } else if (action.equals("org.evvirel.mapmanager.BROADCAST_HILL_SHADING_INSTALLED") || action.equals("org.evvirel.mapmanager.BROADCAST_HILL_SHADING_INSTALL_ERROR")) {
                    updateHillShading();
                }
            } else if (mapStyle != null && mapStyle.getId().equals(id)) {
                updateMapStyle();
                // The preview item depends on whether the style is consistent, which may have just
                // changed.
                getActivity().invalidateOptionsMenu();
            }
        }
    };

    /**
     * Builds the style row as the status string with a clickable range that opens the style's own
     * detail screen. The status is chosen in this order: waiting, then not installed, then
     * installed.
     */
    private void updateMapStyle() {
        if (map instanceof MapProduct) {
            // The style is looked up only for a MapProduct. For any other product mapStyle
            // stays as it was, which is null unless an earlier call set it.
            mapStyle = mapRepository.getLocusMapFor((MapProduct) map);
        }
        if (mapStyle == null) {
            rootView.findViewById(R.id.map_style_row).setVisibility(View.GONE);
            return;
        }
        // Downloading is checked first, so a style being fetched again shows waiting even when an
        // installed record exists.
        boolean downloading = downloadService.isDownloading(mapStyle.getUri());
        MapInfo offlineMap = downloadedMaps.findMap(mapStyle.getId());
        String text;
        if (downloading) {
            text = getString(R.string.map_style_status, mapStyle.getName(), getString(R.string.waiting));
        } else if (offlineMap == null) {
            text = getString(R.string.map_style_status, mapStyle.getName(), getString(R.string.not_installed));
        } else {
            text = getString(R.string.map_style_status, mapStyle.getName(), getString(R.string.installed));
        }
        SpannableString spannable = new SpannableString(text);
        // The link covers characters 0 through the length of the name. For a 5-character name, the
        // first 5 characters of text become clickable, whatever the format string put there.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), MapDetailActivity.class);
                intent.putExtra(MapDetailActivity.EXTRA_BASE, mapStyle);
                MapDetailFragment.this.startActivity(intent);
            }
        }, 0, mapStyle.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mapStyleView.setText(spannable);
        // Without a LinkMovementMethod, the ClickableSpan would not receive taps.
        mapStyleView.setMovementMethod(LinkMovementMethod.getInstance());
        rootView.findViewById(R.id.map_style_row).setVisibility(View.VISIBLE);
    }

    private void updateHillShading() {
        // consistent is read here, so updateViews must set it before calling this
        // method.
        if (!consistent || !(map instanceof MapProduct)) {
            rootView.findViewById(R.id.hill_shading_row).setVisibility(View.GONE);
            installHillShadingButton.setVisibility(View.GONE);
            return;
        }
        MapProduct mapProduct = (MapProduct) map;
        // A tile counts as present only when its ".hgt" file is found in hillShadingDir, which
        // onAttach set.
        String[] tileNames = MapFileUtil.listTileNames(getContext(), mapProduct);
        long totalSize = 0;
        int tiles = 0;
        for (String tileName : tileNames) {
            // A tile counts as present when hillShadingDir holds "<name>.hgt". For example, if two
            // of three names exist with 100 and 200 bytes, then tiles = 2 and totalSize = 300.
            File tile = new File(hillShadingDir, tileName + ".hgt");
            if (tile.exists()) {
                totalSize += tile.length();
                tiles++;
            }
        }
        // The listener is rebound on every call. On click it enqueues hill shading for every
        // provider returned by getProvidersFor.
        installHillShadingButton.setOnClickListener(view -> {
            Map<HillShadingProvider, List<String>> tileList = hillShadingManager.getProvidersFor(mapProduct);
            downloadService.enqueueMissingHillShading(tileList.keySet(), mapProduct);
        });
        // With no local tiles, the row shows none and offers the install button without querying
        // the manager.
        if (tiles == 0) {
            hillShadingView.setText(R.string.hill_shading_none);
            installHillShadingButton.setVisibility(View.VISIBLE);
        } else {
            // Count the tiles that are still missing
            Map<HillShadingProvider, List<String>> tileList = hillShadingManager.getProvidersFor(mapProduct);
            int missing = 0;
            for (Map.Entry<HillShadingProvider, List<String>> e : tileList.entrySet()) {
                for (String tileName : e.getValue()) {
                    missing++;
                }
            }
            if (missing == 0) {
                hillShadingView.setText(getString(R.string.hill_shading_complete, FileUtil.formatSize(totalSize), tiles));
                installHillShadingButton.setVisibility(View.GONE);
            } else {
                hillShadingView.setText(getString(R.string.hill_shading_incomplete, FileUtil.formatSize(totalSize), tiles, missing));
                installHillShadingButton.setVisibility(View.VISIBLE);
            }
        }
        rootView.findViewById(R.id.hill_shading_row).setVisibility(View.VISIBLE);
    }

    /**
     * Cancels through the inherited cancelMapDownload, then broadcasts INSTALL_ERROR for this id.
     * Receivers treat this as an ended attempt, and this fragment's receiver calls updateViews.
     */
    private void cancelDownload() {
        cancelMapDownload(map);
        Intent intent = new Intent("org.evvirel.mapmanager.BROADCAST_MAP_INSTALL_ERROR");
        intent.putExtra("org.evvirel.mapmanager.EXTRA_MAP_ID", map.getId());
        sendBroadcast(intent);
    }

    /**
     * Removes the installed record. Hill shading tiles are deleted only when the auto-install
     * preference is on. The UNINSTALLED broadcast then makes the receiver refresh the views.
     */
    private void uninstall() {
        downloadedMaps.deleteMap(map.getId());
        if (MapPreferences.isAutoInstallHillShading(getContext())) {
            hillShadingDatabase.deleteMap(map.getId(), hillShadingDir);
        }
        Intent intent = new Intent("org.evvirel.mapmanager.BROADCAST_MAP_UNINSTALLED");
        intent.putExtra("org.evvirel.mapmanager.EXTRA_MAP_ID", map.getId());
        sendBroadcast(intent);
    }

    /**
     * Rebuilds every row and button from the installed record, the download state and the product
     * fields. It runs from onResume(), from the size and time response, and from the receiver.
     */
    private void updateViews() {
        // Both lookups are read once, so all rows below reflect one snapshot of the install and
        // download state.
        MapInfo offlineMap = downloadedMaps.findMap(map.getId());
        boolean downloading = downloadService.isDownloading(map.getUri());
        boolean canInstall = true;

        consistent = isConsistent(map);

        // Without an image URL, the background keeps whatever it already showed.
        if (map.getImageUrl() != null) {
            background.setImageUrl(map.getImageUrl().toString(), new ImageLoader(requestQueue, imageCache));
        }
        // The provider name and website are inserted into the anchor markup exactly as stored.
        providerView.setText(Html.fromHtml("<a href='" + map.getProvider().getWebsite() + "'>" + map.getProvider().getName() + "</a>"));
        providerView.setMovementMethod(new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                try {
                    return super.onTouchEvent(widget, buffer, event);
                } catch (ActivityNotFoundException e) {
                    // No activity can open the link; consume the touch
                    return true;
                }
            }
        });
        // A missing last-modified time sets canInstall to false. canInstall is applied only in the
        // not-installed branch, so reinstall and update stay enabled.
        if (map.getLastModified() != null) {
            dateView.setText(DateUtils.formatDateTime(getContext(), map.getLastModified().getTime(), 0));
        } else {
            dateView.setText(R.string.missing);
            canInstall = false;
        }
        urlView.setText(map.getUri().toString());
        // A size of zero or less is shown as missing.
        if (map.getSize() > 0) {
            sizeView.setText(FileUtil.formatSize(map.getSize()));
        } else {
            sizeView.setText(R.string.missing);
        }

        updateCountries();
        updateMapStyle();
        updateHillShading();

        if (offlineMap == null) {
            installedPathView.setText(R.string.missing);
            installedSizeView.setText(R.string.missing);
        } else {
            // When the record has no file, the path from preferences is written back to the
            // record, so later lookups find a path.
            File mapFile = offlineMap.getFile();
            if (mapFile == null) {
                mapFile = MapPreferences.getMapFile(getContext(), map);
                downloadedMaps.updatePath(offlineMap, mapFile);
            }
            String path = mapFile.getAbsolutePath();
            // Trims the external storage prefix for display. For example, root
            // "/storage/emulated/0" and path "/storage/emulated/0/maps/a.map" display
            // "/maps/a.map".
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (path.startsWith(root)) {
                path = path.substring(root.length());
            }
            installedPathView.setText(path);

            installedSizeView.setText(FileUtil.formatSize(offlineMap.getSize()));
        }

        // The status is chosen in this order: downloading, installing in the service, not
        // installed, corrupted, outdated, up to date, or just the install date when there is no
        // remote time.
        if (!downloading) {
            // If no map is installing and the service returns null, equals gives false and the
            // checks fall through to the next branches.
            if (map.getId().equals(MapInstallService.getInstallingMapId())) {
                statusView.setText(R.string.installing);
                installButton.setVisibility(View.GONE);
                uninstallButton.setVisibility(View.GONE);
            } else if (offlineMap == null) {
                statusView.setText(R.string.not_installed);
                installButton.setVisibility(View.VISIBLE);
                installButton.setText(R.string.install);
                installButton.setEnabled(canInstall);
                uninstallButton.setVisibility(View.GONE);
            } else {
                String date = DateUtils.formatDateTime(getContext(), offlineMap.getTime(), 0);
                if (!consistent) {
                    statusView.setText(R.string.corrupted);
                    installButton.setVisibility(View.VISIBLE);
                    installButton.setText(R.string.reinstall);
                    installButton.setEnabled(true);
                } else if (map.getLastModified() != null) {
                    // Outdated only when the remote time is strictly later than the install time.
                    // Remote 2000 ms against installed 1000 ms gives 1000 > 0, so update is
                    // offered, while equal times count as up to date.
                    if ((map.getLastModified().getTime() - offlineMap.getTime()) > 0) {
                        statusView.setText(getString(R.string.outdated, date));
                        installButton.setVisibility(View.VISIBLE);
                        installButton.setText(R.string.update);
                        installButton.setEnabled(true);
                    } else {
                        statusView.setText(R.string.up_to_date);
                        installButton.setVisibility(View.GONE);
                    }
                } else {
                    statusView.setText(date);
                    installButton.setVisibility(View.GONE);
                }
                // Any installed state, corrupted included, offers uninstall, and this rebinds the
                // button away from cancelDownload.
                uninstallButton.setVisibility(View.VISIBLE);
                uninstallButton.setText(R.string.uninstall);
                uninstallButton.setOnClickListener(v -> uninstall());
            }
        } else {
            statusView.setText(R.string.waiting);
            installButton.setVisibility(View.GONE);
            uninstallButton.setVisibility(View.VISIBLE);
            uninstallButton.setText(R.string.cancel);
            uninstallButton.setOnClickListener(v -> cancelDownload());
        }

        // The preview item depends on consistent and mapStyle, which were just recomputed.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Asks the installed-map store whether the record for this id is complete for the file path
     * that preferences give. It is used both for the map and for its style, and logs only
     * failures.
     */
    private boolean isConsistent(BaseProduct mapProduct) {
        File mapFile = MapPreferences.getMapFile(getContext(), mapProduct);
        boolean consistent = downloadedMaps.isComplete(mapProduct.getId(), mapFile);
        if (!consistent) {
            Log.d("MapDetail", "Not consistent: " + mapProduct.getId());
        }
        return consistent;
    }

    /**
     * Shows one flag per ApkProvider, and tapping a flag toasts the country name. A null or empty
     * array hides the row.
     */
    private void updateCountries() {
        if (map instanceof MapProduct) {
            MapProduct mapProduct = (MapProduct) map;
            ApkProvider[] countries = mapProduct.getApkProviders();
            if (countries == null || countries.length <= 0) {
                rootView.findViewById(R.id.country_row).setVisibility(View.GONE);
                return;
            }
            // Clearing first keeps repeated updateViews calls from stacking duplicate flags.
            countryContainer.removeAllViews();
            for (ApkProvider country : countries) {
                Log.d("MapDetail", "Inflating country: " + country.getCode());
                // Inflating with attachToRoot false applies the container's layout params, and
                // addView below attaches the view once.
                View flagView = inflater.inflate(R.layout.icon_country_flag, countryContainer, false);
                ImageView flag = (ImageView) flagView.findViewById(R.id.flag);
                int flagId = mapRepository.getFlagResource(country);
                flag.setImageResource(flagId);
                flag.setOnClickListener(v -> Toast.makeText(getContext(), country.getName(), Toast.LENGTH_SHORT).show());
                countryContainer.addView(flagView);
            }
            rootView.findViewById(R.id.country_row).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.country_row).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not be invoked for
        // this fragment.
        setHasOptionsMenu(true);
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_map_detail, container, false);
        background = ((NetworkImageBackground) rootView.findViewById(R.id.background));
        providerView = ((TextView) rootView.findViewById(R.id.provider));
        dateView = ((TextView) rootView.findViewById(R.id.date));
        urlView = ((TextView) rootView.findViewById(R.id.url));
        sizeView = ((TextView) rootView.findViewById(R.id.size));
        countryContainer = ((LinearLayout) rootView.findViewById(R.id.country));
        mapStyleView = ((TextView) rootView.findViewById(R.id.map_style));
        hillShadingView = ((TextView) rootView.findViewById(R.id.hill_shading));
        installedPathView = ((TextView) rootView.findViewById(R.id.installed_path));
        installedSizeView = ((TextView) rootView.findViewById(R.id.installed_size));
        statusView = ((TextView) rootView.findViewById(R.id.status));
        installButton = ((Button) rootView.findViewById(R.id.install));
        // The install listener is bound once, here, while the uninstall button's listener changes
        // with the state in updateViews and the receiver.
        installButton.setOnClickListener(v -> downloadMap(getContext(), map));
        uninstallButton = ((Button) rootView.findViewById(R.id.uninstall));
        installHillShadingButton = ((Button) rootView.findViewById(R.id.install_hill_shading));

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 2 is intercepted, and it is not passed on to the superclass.
        switch (requestCode) {
            case 2:
                // Returning from the map preview
                org.mapsforge.map.android.graphics.AndroidGraphicFactory.clearResourceMemoryCache();
                return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Everything opened here is released in onDetach. map is read here as well, before
        // onCreateView and onResume use it.
        hillShadingDir = MapPreferences.getHillShadingDir(context);
        hillShadingDatabase = new HillShadingDatabase(context);
        mapInfoCache = new HttpCacheDatabase(context);
        imageCache = new BitmapFileCache(context);
        hillShadingManager = HillShadingManager.create(context);
        map = getArguments().getParcelable("base");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The map uses the consistent flag cached by updateViews, while the style is checked fresh
        // each time. Short-circuiting means isConsistent is called only when mapStyle is non-null.
        boolean preview = (map != null && mapStyle != null && consistent && isConsistent(mapStyle));
        menu.findItem(R.id.preview).setVisible(preview);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map_detail_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.preview:
                // The preview receives both the map product and its style.
                Intent intent = new Intent(getContext(), MapPreviewActivity.class);
                intent.putExtra(MapPreviewActivity.EXTRA_MAP_DATA, map);
                intent.putExtra(MapPreviewActivity.EXTRA_MAP_STYLE, mapStyle);
                // Request code 2 is handled in onActivityResult.
                startActivityForResult(intent, 2);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closes the databases and cache opened in onAttach.
        mapInfoCache.close();
        hillShadingDatabase.close();
        imageCache.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Renders at once from stored data, before any network reply arrives.
        updateViews();
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            // On success, the callback caches map's current last-modified time and size under its
            // URI, with no body data, and renders again. On failure the views keep the first
            // rendering.
            HttpUtil.requestSizeAndTime(requestQueue, map, response -> {
                mapInfoCache.put(map.getUri().toString(), map.getLastModified(), map.getSize(), null, null);
                updateViews();
            }, error -> {
                Log.e("MapDetail", "Failed to refresh time and size.", error);
            });
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("org.evvirel.mapmanager.BROADCAST_MAP_DOWNLOADING");
        filter.addAction("org.evvirel.mapmanager.BROADCAST_MAP_INSTALLING");
        filter.addAction("org.evvirel.mapmanager.BROADCAST_MAP_INSTALLED");
        filter.addAction("org.evvirel.mapmanager.BROADCAST_MAP_INSTALL_ERROR");
        filter.addAction("org.evvirel.mapmanager.BROADCAST_MAP_UNINSTALLED");
        filter.addAction("org.evvirel.mapmanager.BROADCAST_HILL_SHADING_INSTALLING");
        filter.addAction("org.evvirel.mapmanager.BROADCAST_HILL_SHADING_INSTALLED");
        filter.addAction("org.evvirel.mapmanager.BROADCAST_HILL_SHADING_INSTALL_ERROR");
        // Registered here and unregistered in onPause(). The receiver writes to views, so it must
        // only be active between the two.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no broadcast reaches the views while the
        // fragment is paused.
        unregisterReceiver(receiver);
    }

    /**
     * Volley image cache stored in the HTTP cache database. Each bitmap is kept as PNG bytes keyed
     * by its URL.
     */
    private class BitmapFileCache extends HttpCacheDatabase implements ImageLoader.ImageCache {
        public BitmapFileCache(Context context) {
            super(context);
        }

        @Override
        public Bitmap getBitmap(String url) {
            // Returning null tells Volley's ImageLoader that the image is not cached, so it
            // fetches it over the network.
            HttpCacheEntry entry = super.get(url, false);
            if (entry != null) {
                byte[] data = entry.getData();
                // BitmapFactory returns null when the bytes cannot be decoded, and that null is
                // passed on.
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            return null;
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the stored bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            // now serves as both the stored time and the start of the expiry. For example, now =
            // 1000 gives an expiry of 1000 + 86,400,000 ms.
            long now = System.currentTimeMillis();
            byte[] data = stream.toByteArray();
            // Cached images expire after one day
            super.put(url, new Date(now), data.length, new Date(now + DateUtils.DAY_IN_MILLIS), data);
        }
    }

}
