/*
 * Works out which hill-shading sources still have to be fetched for a set of elevation tiles.
 * Sources are read lazily from a bundled JSON asset on the first lookup and indexed by tile name.
 * getProvidersFor then skips tiles already stored in the hill-shading folder and tiles with no
 * known source, and groups the rest by source. The MapProduct overload first lists the product's
 * tile names.
 */
package org.evvirel.mapmanager;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.evvirel.mapmanager.util.AssetJsonReader;
import org.evvirel.mapmanager.util.MapFileUtil;

public class HillShadingManager {
    private Context context;
    private List<HillShadingProvider> providers = new ArrayList<>();
    /**
     * Maps a tile name without the .hgt suffix to the source that lists it. If two sources list
     * the same tile, the later one in the asset wins.
     */
    private Map<String, HillShadingProvider> providersByName = new TreeMap<>();

    public HillShadingManager(Context context) {
        this.context = context;
    }

    private HillShadingProvider parseProvider(JSONObject json) throws JSONException {
        URI url = URI.create(json.getString("url"));
        String[] tiles = AssetJsonReader.toStringArray(json.getJSONArray("entries"));
        return new HillShadingProvider(url, tiles);
    }

    public static HillShadingManager create(Context context) {
        return new HillShadingManager(context);
    }

    /**
     * Any read or parse error is logged and rethrown unchecked, so a failed load reaches the
     * caller of getProvidersFor.
     */
    private void loadProviders() {
        try {
            JSONArray jsonArray = AssetJsonReader.readJsonArray(context, "viewfinderpanoramas.json");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HillShadingProvider provider = parseProvider(jsonObject);
                for (String tile : provider.getTiles()) {
                    // Only the file name counts: an entry tiles/T1.hgt is indexed as T1. Entries
                    // not ending in .hgt are not indexed, but their source is still added to the
                    // list.
                    String tileName = new File(tile).getName();
                    if (tileName.endsWith(".hgt")) {
                        tileName = tileName.substring(0, tileName.length() - 4);
                        providersByName.put(tileName, provider);
                    }
                }
                providers.add(provider);
            }
        } catch (Exception e) {
            Log.e("HillShadingService", "Failed to process providers.", e);
            throw new RuntimeException(e);
        }
    }

    public Map<HillShadingProvider, List<String>> getProvidersFor(Collection<String> tiles) {
        // An asset with no entries leaves the list empty, so loading is tried again on every call.
        if (providers.size() == 0) {
            loadProviders();
        }
        Map<HillShadingProvider, List<String>> providersForTiles = new TreeMap<>();
        File hillShadingDir = MapPreferences.getHillShadingDir(context);
        for (String tileName : tiles) {
            // Callers pass names without the suffix. Adding .hgt here matches both the stored file
            // and the keys built in loadProviders.
            File tile = new File(hillShadingDir, tileName + ".hgt");
            if (tile.exists()) {
                // shading info for this tile already exists.
                continue;
            }
            HillShadingProvider provider = providersByName.get(tileName);
            if (provider == null) {
                // no provider found.
                continue;
            }
            List<String> tilesForProvider = providersForTiles.get(provider);
            if (tilesForProvider == null) {
                tilesForProvider = new ArrayList<>();
                providersForTiles.put(provider, tilesForProvider);
            }
            tilesForProvider.add(tileName);
        }
        return providersForTiles;
    }

    public Map<HillShadingProvider, List<String>> getProvidersFor(MapProduct product) {
        String[] tiles = MapFileUtil.listTileNames(context, product);
        return getProvidersFor(Arrays.asList(tiles));
    }
}
