/*
 * Builds an in-memory catalogue of countries, providers, maps and map styles from JSON assets,
 * taking display labels from string resources. Countries load in the constructor. Providers, maps
 * and styles load on the first call to any lookup that finds the provider list empty, and parsing
 * fills the flat list, the per-provider arrays and the id and URL indexes together. Ids and data
 * URLs must be unique across maps and styles combined, and any failure while loading surfaces as a
 * RuntimeException.
 */
package org.evvirel.mapmanager;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.evvirel.mapmanager.util.AssetJsonReader;

public class MapRepository {
    private Context context;
    /**
     * Maps country id to country; loadCountries fills it once and parseCountries uses it to
     * resolve ids.
     */
    private Map<String, ApkProvider> countries = new TreeMap<>();
    private Map<String, MapProvider> languages = new TreeMap<>();
    private List<MapProvider2> providers = new ArrayList<>();
    private List<BaseProduct> allMaps = new ArrayList<>();
    /**
     * Per-provider arrays; every parsed provider gets an entry, which is empty when its JSON lacks
     * the list.
     */
    private Map<String, MapProduct[]> mapsByProvider = new TreeMap<>();
    private Map<String, LocusMap[]> mapStylesByProvider = new TreeMap<>();
    /**
     * Shared by maps and styles, so an id or URL used by either kind blocks the other.
     */
    private Map<String, BaseProduct> mapsById = new TreeMap<>();
    private Map<URI, BaseProduct> mapsByUrl = new TreeMap<>();

    public MapRepository(Context context) {
        this.context = context;
        loadCountries();
    }

    /**
     * Looks up the drawable ic_flag_<id>; getIdentifier returns 0 when no such drawable exists.
     */
    public int getFlagResource(ApkProvider country) {
        return context.getResources().getIdentifier("ic_flag_" + country.getId(),
                "drawable", context.getPackageName());
    }

    /**
     * Every id must be a known country, otherwise loading stops with an exception; the order of
     * the input array is kept.
     */
    public ApkProvider[] parseCountries(JSONArray json) throws JSONException {
        String[] countryIds = AssetJsonReader.toStringArray(json);
        ApkProvider[] result = new ApkProvider[countryIds.length];
        for (int i = 0; i < countryIds.length; i++) {
            String countryId = countryIds[i];
            result[i] = countries.get(countryId);
            if (result[i] == null) {
                throw new RuntimeException("Missing country: " + countryId);
            }
        }
        return result;
    }

    /**
     * Unlike countries, unknown language ids are accepted. A new entry is built from the id, which
     * is used for all three constructor arguments, and that entry is not added to the map.
     */
    public MapProvider[] parseLanguages(JSONArray json) throws JSONException {
        String[] languageIds = AssetJsonReader.toStringArray(json);
        MapProvider[] result = new MapProvider[languageIds.length];
        for (int i = 0; i < languageIds.length; i++) {
            String languageId = languageIds[i];
            result[i] = languages.get(languageId);
            if (result[i] == null) {
                result[i] = new MapProvider(languageId, languageId, languageId);
            }
        }
        return result;
    }

    /**
     * countries.json maps each country id to its name. The label comes from the resource
     * country_<id>, falling back to the name when that resource is empty.
     */
    private void loadCountries() {
        try {
            JSONObject json = AssetJsonReader.readJsonObject(context, "countries.json");
            JSONArray keys = json.names();
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                String name = json.getString(key);
                String label = getStringResource("country_" + key, name);
                countries.put(key, new ApkProvider(key, name, label));
            }
        } catch (Exception e) {
            Log.e("MapService", "Failed to process countries.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses styles before maps. Each item goes both into the flat list and into this provider's
     * array. A missing list gives an empty array, so later lookups by provider id find an entry.
     */
    private MapProvider2 parseProvider(JSONObject json) throws IOException, JSONException {
        String id = json.getString("id");
        String name = json.getString("name");
        String website = json.getString("website");
        MapProvider2.UpdateCheck updateCheck = MapProvider2.UpdateCheck.valueOf(json.getString("update_check"));
        MapProvider2 provider = new MapProvider2(id, getStringResource("provider_" + id, name), URI.create(website), updateCheck);

        JSONArray mapStylesJson = json.optJSONArray("mapstyles");
        if (mapStylesJson != null) {
            List<LocusMap> mapStyles = new ArrayList<>();
            for (int i = 0; i < mapStylesJson.length(); i++) {
                JSONObject mapStyleJson = mapStylesJson.getJSONObject(i);
                LocusMap mapStyle = parseLocusMap(provider, mapStyleJson);
                allMaps.add(mapStyle);
                mapStyles.add(mapStyle);
            }
            mapStylesByProvider.put(id, mapStyles.toArray(new LocusMap[mapStyles.size()]));
        } else {
            mapStylesByProvider.put(id, new LocusMap[0]);
        }

        JSONArray mapsJson = json.optJSONArray("maps");
        if (mapsJson != null) {
            List<MapProduct> maps = new ArrayList<>();
            for (int i = 0; i < mapsJson.length(); i++) {
                Object next = mapsJson.get(i);
                // A string entry names an asset file holding a further "maps" array
                if (next instanceof String) {
                    String mapsFileName = (String) next;
                    JSONObject mapsObject = AssetJsonReader.readJsonObject(context, mapsFileName);
                    JSONArray fileMapsJson = mapsObject.getJSONArray("maps");
                    for (int j = 0; j < fileMapsJson.length(); j++) {
                        JSONObject mapJson = fileMapsJson.getJSONObject(j);
                        MapProduct map = parseOnlineMap(provider, mapJson);
                        allMaps.add(map);
                        maps.add(map);
                    }
                } else {
                    // Parses inline object entries directly; both kinds of entry keep their order
                    // in the provider's array.
                    JSONObject mapJson = mapsJson.getJSONObject(i);
                    MapProduct map = parseOnlineMap(provider, mapJson);
                    allMaps.add(map);
                    maps.add(map);
                }
            }
            mapsByProvider.put(id, maps.toArray(new MapProduct[maps.size()]));
        } else {
            mapsByProvider.put(id, new MapProduct[0]);
        }
        return provider;
    }

    private LocusMap parseLocusMap(MapProvider2 provider, JSONObject json) throws JSONException {
        String id = json.getString("id");
        String name = json.getString("name");
        String preview = json.optString("preview", null);
        URI dataUrl = URI.create(json.getString("data"));
        LocusMap style = new LocusMap(id, provider, name, getStringResource("map_" + id, name),
                        preview == null ? null : URI.create(preview),
                        json.optBoolean("locus", false),
                        dataUrl,
                        json.optBoolean("obsolete", false));
        // The check runs after the style is built but before indexing, so a conflict leaves both
        // indexes unchanged for this entry.
        if (mapsById.containsKey(id)) {
            throw new RuntimeException("ID conflict: " + id);
        }
        if (mapsByUrl.containsKey(dataUrl)) {
            throw new RuntimeException("URL conflict: " + dataUrl);
        }
        mapsById.put(id, style);
        mapsByUrl.put(dataUrl, style);
        return style;
    }

    private MapProduct parseOnlineMap(MapProvider2 provider, JSONObject json) throws JSONException {
        String id = json.getString("id");
        String name = json.getString("name");
        String style = json.optString("style", null);
        JSONArray countriesJson = json.optJSONArray("country");
        JSONArray languagesJson = json.optJSONArray("lang");
        JSONObject centerJson = json.getJSONObject("center");
        LatLng center = new LatLng(centerJson.getDouble("lat"), centerJson.getDouble("lon"));
        // Treats a center of exactly 0,0 as missing and rejects it; either coordinate alone being
        // 0 is allowed.
        if (center.getLatitude() == 0 && center.getLongitude() == 0) {
            throw new RuntimeException("Invalid center: " + id);
        }
        String preview = json.optString("preview", null);
        boolean obsolete = json.optBoolean("obsolete", false);
        URI dataUrl = URI.create(json.getString("data"));
        MapProduct map = new MapProduct(id, provider, name, getStringResource("map_" + id, name),
                        parseCountries(countriesJson), parseLanguages(languagesJson), center,
                        preview == null ? null : URI.create(preview),
                        style,
                        dataUrl,
                        obsolete);
        if (mapsById.containsKey(id)) {
            throw new RuntimeException("ID conflict: " + id);
        }
        if (mapsByUrl.containsKey(dataUrl)) {
            throw new RuntimeException("URL conflict: " + dataUrl);
        }
        mapsById.put(id, map);
        mapsByUrl.put(dataUrl, map);
        return map;
    }

    private void loadProviders() {
        try {
            JSONObject json = AssetJsonReader.readJsonObject(context, "map_providers.json");
            JSONArray providersJson = json.getJSONArray("providers");
            for (int i = 0; i < providersJson.length(); i++) {
                String providerUrl = providersJson.getString(i);
                URI uri = URI.create(providerUrl);
                Log.d("MapService", "Parsing provider: " + uri);
                switch (uri.getScheme()) {
                    case "asset":
                        providers.add(parseProvider(AssetJsonReader.readJsonObject(context, uri.getPath().substring(1))));
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown scheme: " + uri);
                }
            }
        } catch (Exception e) {
            Log.e("MapService", "Failed to process providers.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Triggers provider loading on first use; the returned list is a read-only view of the shared
     * list.
     */
    public List<BaseProduct> getAllMaps() {
        if (providers.size() <= 0) {
            loadProviders();
        }
        return Collections.unmodifiableList(allMaps);
    }

    /**
     * The resource must exist, or loading fails; an existing but empty resource means the given
     * default is used. Example: provider_abc defined as empty returns the JSON name, while no
     * provider_abc at all throws.
     */
    private String getStringResource(String s, String defaultValue) {
        int res = context.getResources().getIdentifier(s, "string", context.getPackageName());
        String result = null;
        if (res != 0) {
            try {
                result = context.getString(res);
            } catch (Resources.NotFoundException e) {
                // Ignore
            }
        }

        if (result == null) {
            throw new RuntimeException("Missing string resource: " + s);
        } else if (result.length() == 0) {
            return defaultValue;
        } else {
            return result;
        }
    }

    /**
     * A single country gets its flag; no countries, a null array or several countries get the
     * generic map icon.
     */
    public int getMapIcon(MapProduct map) {
        if (map.getApkProviders() != null && map.getApkProviders().length == 1) {
            return getFlagResource(map.getApkProviders()[0]);
        } else {
            return R.drawable.ic_map_black_36dp;
        }
    }

    public LocusMap[] getMapStyles(MapProvider2 provider) {
        if (providers.size() <= 0) {
            loadProviders();
        }
        // Returns null for a provider id that was never loaded.
        return mapStylesByProvider.get(provider.getId());
    }

    /**
     * Uses the map's own style id when set, otherwise the provider's first style. A provider with
     * no styles throws ArrayIndexOutOfBoundsException here.
     */
    public LocusMap getLocusMapFor(MapProduct map) {
        if (map.getLocusId() != null) {
            return getMapById(map.getLocusId());
        } else {
            return getMapStyles(map.getProvider())[0];
        }
    }

    /**
     * The cast is unchecked, so a wrong expected type fails with ClassCastException at the
     * caller's assignment, not here; an unknown id gives null.
     */
    public <T extends BaseProduct> T getMapById(String id) {
        if (providers.size() <= 0) {
            loadProviders();
        }
        return (T) mapsById.get(id);
    }

    public <T extends BaseProduct> T getMapByUrl(URI url) {
        if (providers.size() <= 0) {
            loadProviders();
        }
        return (T) mapsByUrl.get(url);
    }

    /**
     * Creates a fresh repository on each call, so every instance re-reads countries and, on its
     * first lookup, all provider assets.
     */
    public static MapRepository getInstance(Context context) {
        return new MapRepository(context);
    }
}
