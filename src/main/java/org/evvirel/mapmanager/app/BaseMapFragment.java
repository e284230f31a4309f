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
 * Map fragment that builds the base and render layers on the first start of each view; subclasses
 * supply theme, data store, position and scale bar.
 */
public abstract class BaseMapFragment extends MapInstallFragment {
    protected MapView mapView;
    private TileCache baseLayer;
    private TileRendererLayer mapLayer;

    protected abstract TileRendererLayer createRenderLayer(TileCache baseLayer);

    protected abstract IMapViewPosition setMapPosition(IMapViewPosition mapPosition);

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }

    protected abstract XmlRenderTheme getRenderTheme();

    protected abstract void updateScaleBar();

    protected HillsRenderConfig getHillshadingLayer() {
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
     * the new one is added, and the destroyed base layer is replaced by a new one.
     */
    protected void recreateLayer() {
        mapView.getLayerManager().getLayers().remove(mapLayer);
        mapLayer.onDestroy();
        destroyLayer();
        baseLayer = createLayer(getContext());
        mapLayer = createRenderLayer(baseLayer);
        mapView.getLayerManager().getLayers().add(mapLayer);
    }

    protected void destroyLayer() {
        baseLayer.destroy();
    }

    protected abstract TileCache createLayer(Context context);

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
            baseLayer = createLayer(getContext());
            mapLayer = createRenderLayer(baseLayer);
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
        // The map view is handled before the base layer.
        mapView.destroyAll();
        destroyLayer();
        mapLayer = null;
    }
}
