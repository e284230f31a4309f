/*
 * Static accessors over the app's default shared preferences for engine choice, storage folders,
 * the update-check schedule, crash reporting and last location. Each folder getter reads a stored
 * absolute path. When none is stored, it derives a default from the selected or first available
 * engine, saves it and returns it, so the first call fixes the value for later calls. The engine
 * list built from installed apps feeds those defaults, and the engine switches map each MapSource
 * to its label and its map, style and hill-shading folders.
 */
package org.evvirel.mapmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.evvirel.mapmanager.util.LocusUtil;
import org.evvirel.mapmanager.util.OruxMapsUtil;
import org.evvirel.mapmanager.util.ReportUtil;

public class MapPreferences {

    /**
     * Uses the application context so the same default preferences file is reached from any
     * activity or service context.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getCurrentEngineName(Context context) {
        return getEngineLabel(context, getMapEngine(context));
    }

    /**
     * Parses the stored engine name with valueOf; when nothing is stored, the first entry of the
     * available list is used.
     */
    public static MapSource getMapEngine(Context context) {
        return MapSource.valueOf(getPreferences(context)
                .getString(context.getString(R.string.pref_map_engine),
                        getAvailableEngines(context).get(0).name()));
    }

    /**
     * Lists installed engines with OruxMaps before Locus, then puts the preset engine at the front
     * if it is absent, so the list is never empty. Example: with only Locus installed and preset
     * ORUXMAPS the result is [ORUXMAPS, LOCUS]. With both installed and preset LOCUS, [ORUXMAPS,
     * LOCUS] is unchanged, so index 0 is the first installed engine rather than the preset.
     */
    public static List<MapSource> getAvailableEngines(Context context) {
        List<MapSource> engines = new ArrayList<>();
        if (OruxMapsUtil.isOruxMapsInstalled(context)) {
            engines.add(MapSource.ORUXMAPS);
        }
        if (LocusUtil.isLocusInstalled(context)) {
            engines.add(MapSource.LOCUS);
        }
        MapSource presetEngine = MapSource.valueOf(context.getString(R.string.pref_map_engine_preset));
        if (!engines.contains(presetEngine)) {
            engines.add(0, presetEngine);
        }
        return engines;
    }

    /**
     * Returns null for any engine other than OruxMaps and Locus.
     */
    public static String getEngineLabel(Context context, MapSource mapSource) {
        int label;
        switch (mapSource) {
            case ORUXMAPS:
                label = R.string.oruxmaps;
                break;
            case LOCUS:
                label = R.string.locus;
                break;
            default:
                return null;
        }
        return context.getString(label);
    }

    /**
     * Returns null for engines other than OruxMaps and Locus; only the Locus folder depends on the
     * context.
     */
    public static File getEngineMapDir(Context context, MapSource mapSource) {
        switch (mapSource) {
            case ORUXMAPS:
                return OruxMapsUtil.getMapFilesDir();
            case LOCUS:
                return LocusUtil.getMapsDir(context);
            default:
                return null;
        }
    }

    /**
     * Takes the default from the first available engine, not the selected one, unlike the
     * hill-shading and map-file getters.
     */
    public static File getMapStyleDir(Context context) {
        String path = getPreferences(context)
                .getString(context.getString(R.string.pref_map_style_dir), null);
        if (path == null) {
            File dir = getEngineMapStyleDir(context, getAvailableEngines(context).get(0));
            setMapStyleDir(context, dir);
            return dir;
        } else {
            return new File(path);
        }
    }

    public static void setMapStyleDir(Context context, File dir) {
        getPreferences(context).edit()
                .putString(context.getString(R.string.pref_map_style_dir), dir.getAbsolutePath())
                .apply();
    }

    /**
     * Falls back to the Locus themes folder whatever engine is selected, and stores it.
     */
    public static File getLocusStyleDir(Context context) {
        String path = getPreferences(context)
                .getString(context.getString(R.string.pref_locus_style_dir), null);
        if (path == null) {
            File dir = LocusUtil.getThemesDir(context);
            setLocusStyleDir(context, dir);
            return dir;
        } else {
            return new File(path);
        }
    }

    public static void setLocusStyleDir(Context context, File dir) {
        getPreferences(context).edit()
                .putString(context.getString(R.string.pref_locus_style_dir), dir.getAbsolutePath())
                .apply();
    }

    public static File getHillShadingDir(Context context) {
        String path = getPreferences(context)
                .getString(context.getString(R.string.pref_hill_shading_dir), null);
        if (path == null) {
            // The default follows the currently selected engine and is saved, so a later engine
            // switch does not move an already stored folder.
            File dir = getEngineHillShadingDir(context, getMapEngine(context));
            setHillShadingDir(context, dir);
            return dir;
        } else {
            return new File(path);
        }
    }

    public static void setHillShadingDir(Context context, File dir) {
        getPreferences(context).edit()
                .putString(context.getString(R.string.pref_hill_shading_dir), dir.getAbsolutePath())
                .apply();
    }

    public static File getMapFileDir(Context context) {
        String path = getPreferences(context)
                .getString(context.getString(R.string.pref_map_file_dir), null);
        if (path == null) {
            File dir = getEngineMapDir(context, getMapEngine(context));
            setMapFileDir(context, dir);
            return dir;
        } else {
            return new File(path);
        }
    }

    public static void setMapFileDir(Context context, File dir) {
        getPreferences(context).edit()
                .putString(context.getString(R.string.pref_map_file_dir), dir.getAbsolutePath())
                .apply();
    }

    public static File getEngineHillShadingDir(Context context, MapSource mapSource) {
        switch (mapSource) {
            case ORUXMAPS:
                return OruxMapsUtil.getDemDir();
            case LOCUS:
                return LocusUtil.getSrtmDir(context);
            default:
                return null;
        }
    }

    public static File getEngineMapStyleDir(Context context, MapSource mapSource) {
        switch (mapSource) {
            case ORUXMAPS:
                return OruxMapsUtil.getMapStylesDir();
            case LOCUS:
                return LocusUtil.getThemesDir(context);
            default:
                return null;
        }
    }

    /**
     * True only when the stored map, hill-shading and Locus style folders all equal the Locus
     * defaults; reading them also stores any default not yet saved.
     */
    public static boolean isStorageConfigured(Context context) {
        return LocusUtil.getMapsDir(context).equals(getMapFileDir(context))
                && LocusUtil.getSrtmDir(context).equals(getHillShadingDir(context))
                && LocusUtil.getThemesDir(context).equals(getLocusStyleDir(context));
    }

    /**
     * A map product resolves to a file in the map folder named after the map. A style entry
     * resolves to a folder chosen by its Locus flag. Any other product type throws.
     */
    public static File getMapFile(Context context, BaseProduct map) {
        if (map instanceof MapProduct) {
            // Turns separators into underscores and collapses runs before trimming. For example
            // "Alps, North (2)" becomes "Alps_North_(2)", then "Alps_North__2_", then
            // "Alps_North_2_", and trimAffixes is then applied with "_".
            String fileName = ReportUtil.trimAffixes(map.getName()
                            .replace(", ", "_").replace("/", "_").replace(" ", "_")
                            .replace("(", "_").replace(")", "_")
                            .replace("___", "_").replace("__", "_"),
                    "_");
            return new File(getMapFileDir(context), fileName);
        } else if (map instanceof LocusMap) {
            LocusMap locusMap = (LocusMap) map;
            if (locusMap.isLocus()) {
                return getLocusStyleDir(context);
            } else {
                return getMapStyleDir(context);
            }
        } else {
            throw new RuntimeException("Unexpected map type: " + map.getId());
        }
    }

    /**
     * Each boolean setting uses its matching resource preset when the user has never set it.
     */
    public static boolean isAutoInstallHillShading(Context context) {
        return getPreferences(context)
                .getBoolean(context.getString(R.string.pref_auto_install_hill_shading),
                        context.getResources().getBoolean(R.bool.pref_auto_install_hill_shading_preset));
    }

    public static boolean isPreviewHillShading(Context context) {
        return getPreferences(context)
                .getBoolean(context.getString(R.string.pref_map_preview_hill_shading),
                        context.getResources().getBoolean(R.bool.pref_map_preview_hill_shading_preset));
    }

    public static boolean isAutoInstallMapStyle(Context context) {
        return getPreferences(context)
                .getBoolean(context.getString(R.string.pref_auto_install_map_style),
                        context.getResources().getBoolean(R.bool.pref_auto_install_map_style_preset));
    }

    public static String getProSku(Context context) {
        return context.getString(R.string.sku_pro);
    }

    public static boolean isCheckUpdate(Context context) {
        return getPreferences(context)
                .getBoolean(context.getString(R.string.pref_check_update),
                        context.getResources().getBoolean(R.bool.pref_check_update_preset));
    }

    /**
     * Picks a random hour from 8 to 15 once, using -1 as the unset marker, and stores it so every
     * later call returns the same hour.
     */
    public static int getCheckUpdateHour(Context context) {
        String key = context.getString(R.string.pref_check_update_hour);
        SharedPreferences prefs = getPreferences(context);
        int value = prefs.getInt(key, -1);
        if (value == -1) {
            value = (int) (Math.random() * 8) + 8;
            prefs.edit().putInt(key, value).apply();
        }
        return value;
    }

    public static int getCheckUpdateMinute(Context context) {
        String key = context.getString(R.string.pref_check_update_min);
        SharedPreferences prefs = getPreferences(context);
        int value = prefs.getInt(key, -1);
        // Same scheme as the hour: a random minute from 0 to 59 is chosen on first use and then
        // kept.
        if (value == -1) {
            value = (int) (Math.random() * 60);
            prefs.edit().putInt(key, value).apply();
        }
        return value;
    }

    public static boolean isCheckUpdateSound(Context context) {
        return getPreferences(context)
                .getBoolean(context.getString(R.string.pref_check_update_sound),
                        context.getResources().getBoolean(R.bool.pref_check_update_sound_preset));
    }

    public static boolean isCrashReportEnabled(Context context) {
        return getPreferences(context)
                .getBoolean(context.getString(R.string.crash_report_pref),
                        context.getResources().getBoolean(R.bool.crash_report_preset));
    }

    /**
     * Sets the preference first; apply updates the in-memory value at once, so the enabled state
     * is already visible when initialisation runs next.
     */
    public static void enableCrashReport(Context context) {
        getPreferences(context).edit()
                .putBoolean(context.getString(R.string.crash_report_pref), true)
                .apply();
        MapApplication.initCrashReporting(context);
    }

    /**
     * Stores the location as a JSON object with lat and lon. A missing entry yields null, while a
     * malformed one is rethrown as an unchecked exception.
     */
    public static Location getLastLocation(Context context) {
        String string = getPreferences(context).getString(
                context.getString(R.string.pref_last_location), null);
        if (string == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(string);
            Location location = new Location("");
            location.setLatitude(json.getDouble("lat"));
            location.setLongitude(json.getDouble("lon"));
            return location;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps only latitude and longitude; other Location fields such as accuracy or time are not
     * saved.
     */
    public static void saveLastLocation(Context context, Location location) {
        try {
            JSONObject json = new JSONObject();
            json.put("lat", location.getLatitude());
            json.put("lon", location.getLongitude());
            getPreferences(context).edit()
                    .putString(context.getString(R.string.pref_last_location), json.toString())
                    .apply();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
