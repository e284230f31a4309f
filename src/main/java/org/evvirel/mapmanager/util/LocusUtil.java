package org.evvirel.mapmanager.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import c.a.a.a.b_2;

import java.io.File;

public class LocusUtil extends PackageUtil {

    /**
     * Returns null for an empty or root-only path, so callers fall back to their default
     * directory.
     */
    private static File localPathToFile(String localPath) {
        if (localPath == null || localPath.isEmpty() || localPath.equals("/")) {
            return null;
        }
        String sdcard = "/sdcard";
        // Moves "/sdcard/..." onto the real external storage root. For example,
        // "/sdcard/Locus/maps" becomes "<external root>/Locus/maps". Only the prefix followed by
        // "/" matches.
        if (localPath.startsWith(sdcard + "/")) {
            //Hack for local path starts with /sdcard
            localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + localPath.substring(sdcard.length());
        }
        return new File(localPath);
    }

    public static boolean isLocusInstalled(Context context) {
        return b_2.a(context) != null;
    }

    public static void openLocus(Context context) {
        b_2.c(context);
    }

    /**
     * Prefers the path reported by b_2. Falls back to <external root>/Locus/mapsVector when the
     * lookup throws or returns null, or the path is empty or "/".
     */
    public static File getMapsDir(Context context) {
        File mapsDir = null;
        try {
            c.a.a.a.a_2 locusVersion = c.a.a.a_2.a(context, b_2.a(context));
            if (locusVersion != null) {
                String localPath = locusVersion.b();
                mapsDir = localPathToFile(localPath);
            }
        } catch (c.a.a.a.a.a_2 e) {
            Log.d("LocusUtil", "Locus not installed.", e);
        }
        if (mapsDir != null) {
            return mapsDir;
        }
        return FileUtil.buildPath(Environment.getExternalStorageDirectory().getAbsolutePath(), "Locus", "mapsVector");
    }

    public static File getThemesDir(Context context) {
        // Always inside the maps directory, including the fallback one.
        return new File(getMapsDir(context), "_themes");
    }

    /**
     * Same lookup and fallback as getMapsDir, but the default is <external root>/Locus/data/srtm.
     */
    public static File getSrtmDir(Context context) {
        File srtmDir = null;
        try {
            c.a.a.a.a_2 locusVersion = c.a.a.a_2.a(context, b_2.a(context));
            if (locusVersion != null) {
                String localPath = locusVersion.c();
                srtmDir = localPathToFile(localPath);
            }
        } catch (c.a.a.a.a.a_2 e) {
            Log.d("LocusUtil", "Locus not installed.", e);
        }
        if (srtmDir != null) {
            return srtmDir;
        }
        return FileUtil.buildPath(Environment.getExternalStorageDirectory().getAbsolutePath(), "Locus", "data", "srtm");
    }

}
