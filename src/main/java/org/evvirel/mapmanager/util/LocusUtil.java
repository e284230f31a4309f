/*
 * Locates the Locus Map folders for vector maps, map themes and SRTM data, and checks for or
 * starts the Locus app. The directory getters ask the active Locus install for its configured root
 * through the Locus API and normalise that path with localPathToFile. They fall back to a fixed
 * folder under external storage when Locus is absent, the lookup throws, or the path is unusable.
 */
package org.evvirel.mapmanager.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import locus.api.android.ActionBasics;
import locus.api.android.objects.LocusInfo;
import locus.api.android.utils.LocusUtils;

import java.io.File;

public class LocusUtil extends PackageUtil {

    /**
     * Returns null for null, empty or root paths so callers switch to their default folder.
     * Otherwise a path beginning with "/sdcard/" is rebased onto the real external storage root,
     * e.g. "/sdcard/Locus/mapsVector" becomes "<external root>/Locus/mapsVector"; a bare "/sdcard"
     * without a trailing slash is left as is.
     */
    private static File localPathToFile(String localPath) {
        if (localPath == null || localPath.isEmpty() || localPath.equals("/")) {
            return null;
        }
        String sdcard = "/sdcard";
        if (localPath.startsWith(sdcard + "/")) {
            //Hack for local path starts with /sdcard
            localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + localPath.substring(sdcard.length());
        }
        return new File(localPath);
    }

    public static boolean isLocusInstalled(Context context) {
        // Locus counts as installed whenever the Locus API reports an active version.
        return LocusUtils.INSTANCE.getActiveVersion(context) != null;
    }

    public static void openLocus(Context context) {
        LocusUtils.INSTANCE.callStartLocusMap(context);
    }

    /**
     * Prefers the path reported by Locus. Falls back to <external root>/Locus/mapsVector when the
     * lookup throws or returns null, or the path is empty or "/".
     */
    public static File getMapsDir(Context context) {
        File mapsDir = null;
        try {
            LocusInfo locusInfo = ActionBasics.INSTANCE.getLocusInfo(context, LocusUtils.INSTANCE.getActiveVersion(context));
            if (locusInfo != null) {
                String localPath = locusInfo.getRootDirMapsVector();
                mapsDir = localPathToFile(localPath);
            }
        } catch (Exception e) {
            Log.d("LocusUtil", "Locus not installed.", e);
        }
        if (mapsDir != null) {
            return mapsDir;
        }
        return FileUtil.buildPath(Environment.getExternalStorageDirectory().getAbsolutePath(), "Locus", "mapsVector");
    }

    public static File getThemesDir(Context context) {
        // Themes live in a "_themes" folder inside whichever maps directory getMapsDir resolves,
        // including its fallback.
        return new File(getMapsDir(context), "_themes");
    }

    /**
     * Resolves the SRTM root the same way getMapsDir resolves the maps root; the fallback is
     * <external root>/Locus/data/srtm.
     */
    public static File getSrtmDir(Context context) {
        File srtmDir = null;
        try {
            LocusInfo locusInfo = ActionBasics.INSTANCE.getLocusInfo(context, LocusUtils.INSTANCE.getActiveVersion(context));
            if (locusInfo != null) {
                String localPath = locusInfo.getRootDirSrtm();
                srtmDir = localPathToFile(localPath);
            }
        } catch (Exception e) {
            Log.d("LocusUtil", "Locus not installed.", e);
        }
        if (srtmDir != null) {
            return srtmDir;
        }
        return FileUtil.buildPath(Environment.getExternalStorageDirectory().getAbsolutePath(), "Locus", "data", "srtm");
    }

}
