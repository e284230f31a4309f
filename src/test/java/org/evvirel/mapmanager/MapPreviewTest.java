/*
 * Builds a minimal mapsforge map file and a render theme in code, records both as installed
 * through OfflineMapDao, opens the map's detail screen and taps Preview, then inspects
 * MapPreviewActivity's MapView. Private mapsforge fields are read by reflection. preview() is the
 * shared setup for the tests. mapFile() and install() are package-visible so MapDetailTest can
 * build and install maps the same way.
 */
package org.evvirel.mapmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;

import org.evvirel.mapmanager.app.MapDetailActivity;
import org.evvirel.mapmanager.app.MapPreviewActivity;
import org.evvirel.mapmanager.database.OfflineMapDao;
import org.evvirel.mapmanager.dialog.PromptDialogFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.hills.MemoryCachingHgtReaderTileSource;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileInfo;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

/** Preview of an installed map drawn with its installed style (mapsforge), from the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class MapPreviewTest {
    /**
     * Covers 45.8 to 47.8 N and 5.9 to 10.5 E; every preview map is written with this box.
     */
    private static final BoundingBox BOX = new BoundingBox(45.8, 5.9, 47.8, 10.5);
    private ActivityController<MapDetailActivity> detail;
    private ShadowActivity.IntentForResult started;

    /** A mapsforge binary map file, version 3: header, one zoom interval, a tile index of empty tiles. */
    static byte[] mapFile(BoundingBox box, String languages) throws IOException {
        byte zoom = 8;
        // Counts the zoom-8 tiles that cover the box; rows use minLatitude minus maxLatitude
        // because tile Y grows southward. For BOX, X runs from 132 to 135 and Y from 89 to 91,
        // which gives 4 × 3 = 12 tiles and a 60-byte index.
        long tiles = (MercatorProjection.longitudeToTileX(box.maxLongitude, zoom) - MercatorProjection.longitudeToTileX(box.minLongitude, zoom) + 1)
                * (MercatorProjection.latitudeToTileY(box.minLatitude, zoom) - MercatorProjection.latitudeToTileY(box.maxLatitude, zoom) + 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        out.writeInt(0); // remaining header size, filled in below
        out.writeInt(3);
        out.writeLong(0); // file size, filled in below
        out.writeLong(System.currentTimeMillis());
        // Coordinates are written as rounded microdegree ints in the order min latitude, min
        // longitude, max latitude, max longitude.
        for (double degrees : new double[] {box.minLatitude, box.minLongitude, box.maxLatitude, box.maxLongitude}) {
            out.writeInt((int) Math.round(degrees * 1e6));
        }
        // The tile size in pixels.
        out.writeShort(256);
        text(out, "Mercator");
        out.writeByte(languages == null ? 0 : 0x10); // flags: language preference or nothing optional
        if (languages != null) {
            text(out, languages);
        }
        out.writeInt(0); // no POI tags, no way tags
        out.write(new byte[] {1, zoom, 0, 21}); // one zoom interval: base, min, max zoom
        // The sub-file starts right after the 16 bytes of its own start address and size that
        // follow, so its index comes straight after the header.
        long start = bytes.size() + 16;
        out.writeLong(start);
        // The sub-file consists only of the index, at 5 bytes per tile.
        out.writeLong(tiles * 5);
        for (long i = 0; i < tiles; i++) { // 5-byte index entries: every tile is empty, at the end
            out.writeByte(0);
            // Every entry points at the sub-file's end, so each tile's data has zero length.
            out.writeInt((int) (tiles * 5));
        }
        byte[] file = bytes.toByteArray();
        // The header-size field at offset 20 counts the bytes after the 20-byte magic and the
        // 4-byte field itself, hence start - 24. The file size goes at offset 28, after the magic,
        // the header size and the version.
        ByteBuffer.wrap(file).putInt(20, (int) start - 24).putLong(28, file.length);
        return file;
    }

    private static void text(DataOutputStream out, String text) throws IOException {
        // A single length byte is only valid for strings shorter than 128 characters.
        out.writeByte(text.length()); // VBE-U length of a short ASCII string
        out.writeBytes(text);
    }

    /** Records a product's files as MapInstaller does. */
    static File install(Context context, BaseProduct product, String name, byte[] data) throws Exception {
        // For an installed product, getMapFile names the install directory, not a single file.
        File dir = MapPreferences.getMapFile(context, product);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        // The last-modified date is set before createMap so the recorded map carries it.
        product.setLastModified(new Date(1500000000000L));
        OfflineMapDao dao = new OfflineMapDao(context);
        // Records the directory's files as the map's assets, then stores the install path, which
        // the detail screen checks against.
        dao.registerAssets(dao.createMap(product), dir);
        dao.setMapPath(product, dir);
        dao.close();
        return file;
    }

    static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField only finds fields declared on type itself, so callers pass the
        // declaring class; owner is null for a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Installs the map and its style, opens the map's detail screen and taps Preview there. */
    private ActivityController<MapPreviewActivity> preview(String mapId, String languages, String theme) throws Exception {
        // Ensures the local hosts and backend are running, since the detail screen contacts them.
        LocalHosts.start();
        Context context = RuntimeEnvironment.getApplication();
        // Turning this preference on makes the preview give the renderer a hill-shading config.
        MapPreferences.getPreferences(context).edit().putBoolean(context.getString(R.string.pref_map_preview_hill_shading), true).commit();
        MapRepository repository = new MapRepository(context);
        MapProduct map = repository.getMapById(mapId);
        // Reads the written file back through MapFile so the header fields are checked before any
        // screen uses it.
        MapFileInfo info = new MapFile(install(context, map, mapId + ".map", mapFile(BOX, languages))).getMapFileHeader().getMapFileInfo();
        assertEquals(languages, info.languagesPreference);
        assertEquals(BOX, info.boundingBox);
        // The theme is installed under the map's style product, which is where the preview looks
        // for it.
        install(context, repository.getLocusMapFor(map), "theme.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\">\n" + theme + "</rendertheme>\n").getBytes(StandardCharsets.UTF_8));

        Intent intent = new Intent(context, MapDetailActivity.class).putExtra(MapDetailActivity.EXTRA_BASE, map);
        detail = Robolectric.buildActivity(MapDetailActivity.class, intent).setup();
        // Idling lets the detail screen finish its checks, after which the Preview item becomes
        // visible.
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) detail.get().findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.preview).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.preview, 0));
        // The preview is started for a result, which lets the test later send a result back to the
        // detail screen.
        started = shadowOf(detail.get()).getNextStartedActivityForResult();
        ActivityController<MapPreviewActivity> preview = Robolectric.buildActivity(MapPreviewActivity.class, started.intent).setup();
        ShadowLooper.idleMainLooper();
        return preview;
    }

    @Test
    public void previewDrawsTheInstalledMapWithItsStyle() throws Exception {
        // Two languages make the language chooser appear, and the hillshading element in the theme
        // suppresses the prompt.
        ActivityController<MapPreviewActivity> preview = preview("switzerland", "de,fr", "<hillshading />\n");
        MapPreviewActivity activity = preview.get();
        Context context = RuntimeEnvironment.getApplication();
        MapProduct map = new MapRepository(context).getMapById("switzerland");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Switzerland", toolbar.getTitle().toString());
        assertEquals("OpenAlps Hiking", toolbar.getSubtitle().toString());

        MapView mapView = activity.findViewById(R.id.map_view);
        TileRendererLayer layer = (TileRendererLayer) mapView.getLayerManager().getLayers().get(0);
        assertEquals(BOX, layer.getMapDataStore().boundingBox());
        // With several languages, none is preferred until the user chooses one.
        assertNull(field(layer.getMapDataStore(), MapDataStore.class, "preferredLanguage"));
        File theme = new OfflineMapDao(context).listAssetsById("openalps_hiking").get(0);
        assertEquals(new ExternalRenderTheme(theme), field(layer, TileRendererLayer.class, "xmlRenderTheme"));
        HillsRenderConfig hills = ((DatabaseRenderer) field(layer, TileRendererLayer.class, "databaseRenderer")).hillsRenderConfig;
        // Hill shading reads tiles from the app's hill-shading directory.
        assertEquals(MapPreferences.getHillShadingDir(context), field(hills.getTileSource(), MemoryCachingHgtReaderTileSource.class, "demFolder"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PromptDialogFragment.class.getSimpleName()));
        MapPosition position = mapView.getModel().mapViewPosition.getMapPosition();
        assertEquals(map.getCenter().getLatitude(), position.latLong.latitude, 1e-6);
        assertEquals(map.getCenter().getLongitude(), position.latLong.longitude, 1e-6);
        assertEquals(8, position.zoomLevel); // 4.6 degrees of longitude fit 4 tiles at zoom 8
        DefaultMapScaleBar scaleBar = (DefaultMapScaleBar) mapView.getMapScaleBar();
        assertTrue(scaleBar.isVisible());
        assertEquals(MetricUnitAdapter.INSTANCE, scaleBar.getDistanceUnitAdapter());
        assertEquals(ImperialUnitAdapter.INSTANCE, scaleBar.getSecondaryDistanceUnitAdapter());
        ViewGroup zoom = mapView.getMapZoomControls();
        assertEquals(R.drawable.zoom_control_in, shadowOf(zoom.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.zoom_control_out, shadowOf(zoom.getChildAt(1).getBackground()).getCreatedFromResId());

        // Several languages: the chooser recreates the layer for the chosen one.
        Menu menu = toolbar.getMenu();
        assertTrue(menu.findItem(R.id.action_language).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.action_language, 0));
        ShadowLooper.idleMainLooper();
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(map.getLanguages()[1].getName(), languages.getAdapter().getItem(1));
        // Position 1 is the second language, "fr".
        languages.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        TileRendererLayer chosen = (TileRendererLayer) mapView.getLayerManager().getLayers().get(0);
        assertNotSame(layer, chosen);
        assertNotSame(layer.getTileCache(), chosen.getTileCache()); // the old cache was destroyed
        assertEquals(1, mapView.getLayerManager().getLayers().size());
        assertEquals("fr", field(chosen.getMapDataStore(), MapDataStore.class, "preferredLanguage"));

        // The view made anew (detached, attached again) gets its layers, over an open map file.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // Detaching and reattaching the fragment recreates its MapView, which must get its layers
        // again.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        mapView = activity.findViewById(R.id.map_view);
        MapDataStore store = ((TileRendererLayer) mapView.getLayerManager().getLayers().get(0)).getMapDataStore();
        // The new layer's map file channel must be open, or the recreated view could not read
        // tiles.
        assertTrue(((FileChannel) field(store, MapFile.class, "inputChannel")).isOpen());

        // Leaving: the preview's layers go with it, and the detail screen clears the resource cache.
        preview.pause().stop().destroy();
        assertTrue(mapView.getLayerManager().getLayers().isEmpty());
        // AndroidResourceBitmap keeps a static cache; an entry is put in so that an empty cache
        // afterwards proves the detail screen cleared it.
        Map<Integer, Pair<Bitmap, Integer>> cache = (Map<Integer, Pair<Bitmap, Integer>>) field(null, AndroidResourceBitmap.class, "RESOURCE_BITMAPS");
        cache.put(1, new Pair<>(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 1));
        // A cancelled result is enough to trigger the clearing.
        shadowOf(detail.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cache.isEmpty());
    }

    @Test
    public void themeWithoutHillShadingPromptsAndOneLanguageHasNoChooser() throws Exception {
        // This map has no language list, and the empty theme defines no hill shading while hill
        // shading is enabled, so the prompt must appear.
        MapPreviewActivity activity = preview("austria", null, "").get();
        Bundle prompt = activity.getSupportFragmentManager().findFragmentByTag(PromptDialogFragment.class.getSimpleName()).getArguments();
        // The never-show key ends with the style's id, so the choice is remembered per style.
        assertEquals("prompt_hillshading_undefined_never_show_openalps_hiking", prompt.getString("neverShowKey"));
        assertTrue(prompt.getString("message").startsWith("The map style OpenAlps Hiking defines no hill shading"));
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_language).isVisible());
    }
}
