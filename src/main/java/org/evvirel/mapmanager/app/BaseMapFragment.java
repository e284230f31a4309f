package org.evvirel.mapmanager.app;

import android.content.Context;
import android.os.Bundle;

import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.c.e.o;
import org.mapsforge.map.d.d;
import org.mapsforge.map.f.f;

/**
 * Map fragment that builds the base and render layers on the first start; subclasses supply theme,
 * data store, position and scale bar.
 */
public abstract class BaseMapFragment extends MapInstallFragment {
    protected MapView mapView;
    private org.mapsforge.map.c.a.e baseLayer;
    private o mapLayer;

    protected abstract o createRenderLayer(org.mapsforge.map.c.a.e baseLayer);

    protected abstract d setMapPosition(d mapPosition);

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }

    protected abstract f getRenderTheme();

    protected abstract void updateScaleBar();

    protected org.mapsforge.map.c.b.b_2 getHillshadingLayer() {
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
     * the new one is added.
     */
    protected void recreateLayer() {
        mapView.getLayerManager().a().b(mapLayer);
        mapLayer.d();
        destroyLayer();
        mapLayer = createRenderLayer(baseLayer);
        mapView.getLayerManager().a().a(mapLayer);
    }

    protected void destroyLayer() {
        baseLayer.d();
    }

    protected abstract org.mapsforge.map.c.a.e createLayer(Context context);

    protected void broadcastDownloadProgress() {
        mapView.setClickable(true);
        mapView.getMapScaleBar().a(true);
        mapView.setBuiltInZoomControls(isBuiltInZoomControls());
        mapView.getMapZoomControls().setAutoHide(isZoomControlsAutoHide());
        mapView.getMapZoomControls().setZoomLevelMin(getMinZoomLevel());
        mapView.getMapZoomControls().setZoomLevelMax(getMaxZoomLevel());
    }

    protected abstract org.mapsforge.map.b.a_2 getMapDataStore();

    @Override
    public void onStart() {
        super.onStart();
        // Layers are created only once
        if (mapLayer == null) {
            // View settings come before the layers are created.
            broadcastDownloadProgress();
            baseLayer = createLayer(getContext());
            mapLayer = createRenderLayer(baseLayer);
            mapView.getLayerManager().a().a(mapLayer);
            // setMapPosition changes the model's position in place; its return value is not used
            // here.
            d mapPosition = mapView.getModel().d;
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
        mapView.b();
        destroyLayer();
    }
}
