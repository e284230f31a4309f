package org.evvirel.mapmanager.app;

import android.content.Context;
import android.os.Bundle;

import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

/**
 * Map fragment that builds the tile cache and render layer on each view's first start; subclasses
 * supply theme, data store, position and scale bar.
 */
public abstract class BaseMapFragment extends MapInstallFragment {
    protected MapView mapView;
    private TileCache tileCache;
    private TileRendererLayer mapLayer;

    protected abstract TileRendererLayer createRenderLayer(TileCache tileCache);

    protected abstract IMapViewPosition setMapPosition(IMapViewPosition mapPosition);

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }

    protected abstract XmlRenderTheme getRenderTheme();

    protected abstract void updateScaleBar();

    protected HillsRenderConfig getHillsRenderConfig() {
        return null;
    }

    protected byte getMinZoomLevel() {
        return 0;
    }

    protected byte getMaxZoomLevel() {
        // Default zoom range is 0 to 24; subclasses may narrow it.
        return 24;
    }

    protected String getMapTag() {
        return getClass().getSimpleName();
    }

    protected float getScaleFactor() {
        return 1f;
    }

    protected boolean isBuiltInZoomControls() {
        return true;
    }

    protected boolean isZoomControlsAutoHide() {
        return true;
    }

    /**
     * Needs onStart to have created both layers; the old render layer leaves the layer list before
     * the new one is added, and the destroyed tile cache is replaced by a new one.
     */
    protected void recreateLayer() {
        mapView.getLayerManager().getLayers().remove(mapLayer);
        mapLayer.onDestroy();
        destroyTileCache();
        tileCache = createTileCache(getContext());
        mapLayer = createRenderLayer(tileCache);
        mapView.getLayerManager().getLayers().add(mapLayer);
    }

    protected void destroyTileCache() {
        tileCache.destroy();
    }

    protected abstract TileCache createTileCache(Context context);

    protected void setupMapView() {
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        mapView.setBuiltInZoomControls(isBuiltInZoomControls());
        mapView.getMapZoomControls().setAutoHide(isZoomControlsAutoHide());
        mapView.getMapZoomControls().setZoomLevelMin(getMinZoomLevel());
        mapView.getMapZoomControls().setZoomLevelMax(getMaxZoomLevel());
    }

    protected abstract MapDataStore getMapDataStore();

    @Override
    public void onStart() {
        super.onStart();
        // Layers are created once for each view
        if (mapLayer == null) {
            // View settings come before the layers are created.
            setupMapView();
            tileCache = createTileCache(getContext());
            mapLayer = createRenderLayer(tileCache);
            mapView.getLayerManager().getLayers().add(mapLayer);
            // setMapPosition changes the model's position in place; its return value is not used
            // here.
            IMapViewPosition mapPosition = mapView.getModel().mapViewPosition;
            setMapPosition(mapPosition);
            updateScaleBar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map view is handled before the tile cache.
        mapView.destroyAll();
        destroyTileCache();
        mapLayer = null;
    }
}
