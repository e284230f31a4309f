/*
 * Derives one-degree tile names covering a downloaded map product. listTileNames opens the offline
 * map database, takes the product's first .map asset and reads its bounding box with mapsforge. It
 * then emits a name such as N47E008 for each integer latitude/longitude cell from the truncated
 * minimum up to the maximum, and closes the database in all cases.
 */
package org.evvirel.mapmanager.util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.reader.MapFile;
import org.evvirel.mapmanager.MapProduct;
import org.evvirel.mapmanager.database.OfflineMapDao;

public class MapFileUtil {

    /**
     * Returns a MapFile for the first file, in list order, whose name ends in ".map", or null when
     * none does; any later .map files are ignored.
     */
    public static MapFile findMapFile(List<File> files, String language) {
        for (File file : files) {
            if (file.getName().endsWith(".map")) {
                return new MapFile(file, language);
            }
        }
        return null;
    }

    public static String[] listTileNames(Context context, MapProduct mapProduct) {
        OfflineMapDao dao = new OfflineMapDao(context, true);
        try {
            return collectTileNames(dao, mapProduct);
        } finally {
            dao.close();
        }
    }

    private static String[] collectTileNames(OfflineMapDao dao, MapProduct mapProduct) {
        List<String> tileNames = new ArrayList<>();
        MapFile mapFile = findMapFile(dao.listAssetsById(mapProduct.getId()), null);
        // A product without a .map asset yields an empty array.
        if (mapFile == null) {
            return new String[0];
        }
        BoundingBox bound = mapFile.boundingBox();
        mapFile.close();
        // Negative coordinates are shifted down one degree after truncation
        int latMin = (int) bound.minLatitude;
        if (latMin < 0) {
            latMin--;
        }
        int lngMin = (int) bound.minLongitude;
        if (lngMin < 0) {
            lngMin--;
        }
        // Example: latitudes -2.3 to -0.4 give latMin -3 and rows -3, -2, -1 (S03, S02, S01).
        // Longitudes -1.5 to 1.2 give W002, W001, E000, E001, so the names run S03W002, S03W001
        // and so on.
        for (int lat = latMin; lat < bound.maxLatitude; lat++) {
            for (int lng = lngMin; lng < bound.maxLongitude; lng++) {
                String latStr = String.format(Locale.ENGLISH, "%s%02d", lat >= 0 ? "N" : "S", Math.abs(lat));
                String longStr = String.format(Locale.ENGLISH, "%s%03d", lng >= 0 ? "E" : "W", Math.abs(lng));
                String name = latStr + longStr;
                tileNames.add(name);
            }
        }
        return tileNames.toArray(new String[tileNames.size()]);
    }

}
