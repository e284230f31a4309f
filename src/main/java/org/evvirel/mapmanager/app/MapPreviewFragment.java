/*
 * Shows a preview of one downloaded map drawn with one chosen style. newInstance packs the map
 * product and style into the arguments, and onAttach reads them back. The base class's onStart
 * calls createRenderLayer, which takes the map file from getMapDataStore and the theme from
 * getRenderTheme; the theme lookup may build the hillshading config that the same call then reads.
 * Picking a language in the options menu opens a chooser with request code 1, and its result
 * clears the cached data store and rebuilds the layer. onStart prompts when the hillshading
 * preference is on but no hillshading config exists.
 */
package org.evvirel.mapmanager.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.input.MapZoomControls;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.hills.MemoryCachingHgtReaderTileSource;
import org.mapsforge.map.layer.hills.SimpleShadingAlgorithm;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.scalebar.DistanceUnitAdapter;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;
import org.mapsforge.map.scalebar.NauticalUnitAdapter;
import org.evvirel.mapmanager.LocusMap;
import org.evvirel.mapmanager.MapPreferences;
import org.evvirel.mapmanager.MapProduct;
import org.evvirel.mapmanager.R;
import org.evvirel.mapmanager.dialog.MultipleItemChooserDialogFragment;
import org.evvirel.mapmanager.dialog.PromptDialogFragment;
import org.evvirel.mapmanager.util.MapFileUtil;

public class MapPreviewFragment extends BaseMapFragment {
    /**
     * Set in onAttach from the arguments; its languages, center and id drive the menu, the start
     * position and the map file lookup.
     */
    private MapProduct mapData;
    private LocusMap mapStyle;
    private MapFile mapDataStore;
    /**
     * Null selects the default map file; otherwise it is a language code passed to
     * MapFileUtil.findMapFile.
     */
    private String selectedLanguage;
    /**
     * Stays null unless the preview preference is on and the chosen theme text contains a
     * hillshading tag.
     */
    private HillsRenderConfig hillsRenderConfig;

    public MapPreviewFragment() {
    }

    /**
     * Stores the map and style under the keys "data" and "style", which onAttach reads back.
     */
    public static MapPreviewFragment newInstance(MapProduct mapData, LocusMap mapStyle) {
        Bundle args = new Bundle();
        args.putParcelable("data", mapData);
        args.putParcelable("style", mapStyle);
        MapPreviewFragment fragment = new MapPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the hillshading layer only when the theme text names it; otherwise hillsRenderConfig
     * stays null and onStart shows the prompt.
     */
    private void loadHillshading(File file) throws IOException {
        if (containsHillshadingTag(file)) {
            // HGT tiles are read from the directory set in the preferences; the theme file only
            // decides whether shading is built at all.
            File hillShadingDir = MapPreferences.getHillShadingDir(getContext());
            MemoryCachingHgtReaderTileSource cacheSource = new MemoryCachingHgtReaderTileSource(hillShadingDir, new SimpleShadingAlgorithm(),
                    AndroidGraphicFactory.INSTANCE);
            cacheSource.setEnableInterpolationOverlap(false);
            hillsRenderConfig = new HillsRenderConfig(cacheSource);
            hillsRenderConfig.indexOnThread();
        } else {
            Log.w("MapPreview", "Hillshading not defined: " + file.getAbsolutePath());
        }
    }

    private boolean containsHillshadingTag(File file) throws IOException {
        // Reads the raw text line by line with no XML parsing, using the platform default charset;
        // the first line holding "<hillshading" ends the scan, and a file without it, or an empty
        // one, gives false.
        try (FileInputStream fis = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("<hillshading")) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // called.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_map_preview, container, false);
        // mapView must be set here, before onStart, where the base class sets up the view and adds
        // the render layer.
        mapView = (MapView) view.findViewById(R.id.map_view);
        return view;
    }

    @Override
    protected TileRendererLayer createRenderLayer(TileCache tileCache) {
        // Java evaluates arguments left to right, so getRenderTheme runs, and may set
        // hillsRenderConfig, before getHillsRenderConfig reads it.
        return AndroidUtil.createTileRendererLayer(tileCache, mapView.getModel().mapViewPosition, getMapDataStore(), getRenderTheme(), false, true, false, getHillsRenderConfig());
    }

    @Override
    protected IMapViewPosition setMapPosition(IMapViewPosition mapPosition) {
        // Holds the display tile size; with 256-pixel tiles the area below is 1024 by 1024 pixels.
        int metaTileFactor = mapView.getModel().displayModel.getTileSize();
        Dimension mapSize = new Dimension(metaTileFactor * 4, metaTileFactor * 4);
        // zoomForBounds picks the zoom at which the map file's bounding box fits that area, so a
        // larger region gets a lower zoom.
        byte zoomLevel = LatLongUtils.zoomForBounds(mapSize, getMapDataStore().boundingBox(), metaTileFactor);
        // The center comes from the product data, not from the bounding box.
        mapPosition.setMapPosition(new MapPosition(new LatLong(mapData.getCenter().getLatitude(), mapData.getCenter().getLongitude()), zoomLevel));
        mapPosition.setZoomLevel(zoomLevel);
        return mapPosition;
    }

    @Override
    public void onActivityResult(int req, int result, Intent data) {
        // Request code 1 is the language chooser opened in onOptionsItemSelected.
        if (req == 1) {
            if (result == Activity.RESULT_OK) {
                int which = data.getIntExtra(MultipleItemChooserDialogFragment.EXTRA_POSITION, 0);
                // Position 0 means the default, so the language becomes null; any other position
                // indexes getLanguages, for example position 2 takes the code of the third entry.
                if (which == 0)
                    selectedLanguage = null;
                else
                    selectedLanguage = mapData.getLanguages()[which].getCode();
                // Clearing the cache makes getMapDataStore look the file up again for the new
                // language when recreateLayer builds the new render layer.
                mapDataStore = null;
                recreateLayer();
            }
        } else
            super.onActivityResult(req, result, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Needs the arguments set by newInstance; the menu and layer methods read mapData and
        // mapStyle after this.
        mapData = getArguments().getParcelable("data");
        mapStyle = getArguments().getParcelable("style");
        Log.d("MapPreview", "Map file: " + mapData.getName());
        Log.d("MapPreview", "Map style: " + mapStyle.getName());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // With a single language there is nothing to choose, so the menu item is hidden.
        boolean hasLanguages = mapData.getLanguages().length > 1;
        MenuItem itemLanguage = menu.findItem(R.id.action_language);
        itemLanguage.setVisible(hasLanguages);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map_preview_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_language)
            return super.onOptionsItemSelected(item);
        // Names follow the order of getLanguages, so the position the chooser returns indexes that
        // same array in onActivityResult.
        String[] items = new String[mapData.getLanguages().length];
        for (int i = 0; i < items.length; i++)
            items[i] = mapData.getLanguages()[i].getName();
        // Request code 1 and this fragment as target route the choice back to onActivityResult.
        MultipleItemChooserDialogFragment.show(getFragmentManager(), getString(R.string.select_language), items, this, 1);
        return true;
    }

    @Override
    protected XmlRenderTheme getRenderTheme() {
        File themeFile = null;
        try {
            // Takes the first file among the style's downloaded assets whose name ends in ".xml"
            // or ".XML"; a name such as "theme.Xml" matches neither.
            for (File file : downloadedMaps.listAssetsById(mapStyle.getId())) {
                String name = file.getName();
                if (name.endsWith(".xml") || name.endsWith(".XML")) {
                    themeFile = file;
                    break;
                }
            }
            if (themeFile != null) {
                // Hillshading is considered only for a theme file found here, and only with the
                // preview preference on.
                if (MapPreferences.isPreviewHillShading(getContext())) {
                    loadHillshading(themeFile);
                }
                Log.d("MapPreview", "Using external theme: " + themeFile.getAbsolutePath());
                return new ExternalRenderTheme(themeFile);
            }
            Log.w("MapPreview", "Style XML not found: " + mapStyle.getName());
        } catch (IOException ioe) {
            // An IOException from listing or scanning is rethrown unchecked, which stops layer
            // creation.
            throw new RuntimeException(ioe);
        }
        // Reached only when no theme file exists; hillsRenderConfig is not touched on this path.
        return InternalRenderTheme.DEFAULT;
    }

    @Override
    protected void updateScaleBar() {
        if ("none".equals("both")) {
            AndroidUtil.setMapScaleBar(mapView, null, null);
        } else {
            DistanceUnitAdapter scaleLeft = null;
            ImperialUnitAdapter scaleRight = null;
            if ("both".equals("both")) {
                scaleLeft = MetricUnitAdapter.INSTANCE;
                scaleRight = ImperialUnitAdapter.INSTANCE;
            } else if ("metric".equals("both")) {
                scaleLeft = MetricUnitAdapter.INSTANCE;
            } else if ("imperial".equals("both")) {
                scaleLeft = ImperialUnitAdapter.INSTANCE;
            } else if ("nautical".equals("both")) {
                scaleLeft = NauticalUnitAdapter.INSTANCE;
            } else
                return;
            AndroidUtil.setMapScaleBar(mapView, scaleLeft, scaleRight);
        }
    }

    @Override
    protected HillsRenderConfig getHillsRenderConfig() {
        // createRenderLayer reads this only after getRenderTheme has run in the same argument
        // list.
        return hillsRenderConfig;
    }

    @Override
    protected TileCache createTileCache(Context context) {
        // The cache is named after getMapTag, by default the class's simple name, and is sized
        // from the display tile size, the scale factor and the overdraw factor.
        return AndroidUtil.createTileCache(context, getMapTag(), mapView.getModel().displayModel.getTileSize(), getScaleFactor(), mapView.getModel().frameBufferModel.getOverdrawFactor(), false);
    }

    @Override
    protected void setupMapView() {
        // Base settings come first, then this fragment's vertical layout, icons and margins on top
        // of them.
        super.setupMapView();
        mapView.getMapZoomControls().setZoomControlsOrientation(MapZoomControls.Orientation.VERTICAL_IN_OUT);
        mapView.getMapZoomControls().setZoomInResource(R.drawable.zoom_control_in);
        mapView.getMapZoomControls().setZoomOutResource(R.drawable.zoom_control_out);
        mapView.getMapZoomControls().setMarginHorizontal(getResources().getDimensionPixelOffset(R.dimen.zoom_controls_margin));
        mapView.getMapZoomControls().setMarginVertical(getResources().getDimensionPixelOffset(R.dimen.zoom_controls_margin));
    }

    @Override
    protected MapDataStore getMapDataStore() {
        if (mapDataStore == null) {
            // Looked up once and reused until onActivityResult or onDestroyView clears it.
            mapDataStore = MapFileUtil.findMapFile(downloadedMaps.listAssetsById(mapData.getId()), selectedLanguage);
        }
        return mapDataStore;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked after super.onStart, which on the first start of a view builds the render layer
        // and with it the hillshading layer. A style without an XML file also leaves the layer null.
        if (MapPreferences.isPreviewHillShading(getContext()) && hillsRenderConfig == null) {
            // The selected style defines no hillshading
            PromptDialogFragment.newBuilder(getActivity()).setMessage(getString(R.string.hillshading_undefined_prompt, mapStyle.getTitle(), MapPreferences.getCurrentEngineName(getContext())))
                    .setNeverShowOption(getString(R.string.hillshading_undefined_prompt_never_show, mapStyle.getId()), R.layout.dialog_promot_checkbox, R.id.checkbox, R.string.never_show)
                    .setPositiveButton(R.string.ok, Activity.RESULT_OK).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The destroyed render layer closed the data store.
        mapDataStore = null;
    }
}
