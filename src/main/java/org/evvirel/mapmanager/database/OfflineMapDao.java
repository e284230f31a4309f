/*
 * Keeps a SQLite record of installed offline maps and their files, using the db handle and count
 * helper inherited from MapDatabase. Each map is a row in offline_map keyed by product id. The row
 * holds a type code (1 for MapProduct, 2 for LocusMap), the provider, a time, the total size and a
 * directory path. Each file is a row in map_asset with a path relative to that directory and a
 * byte size. createMap adds the map row, registerAssets scans a directory to fill map_asset and
 * the size, isComplete compares the disk against those rows, and deleteMap removes the files and
 * then both tables' rows.
 */
package org.evvirel.mapmanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.evvirel.mapmanager.BaseProduct;
import org.evvirel.mapmanager.LocusMap;
import org.evvirel.mapmanager.MapProduct;
import org.evvirel.mapmanager.util.FileUtil;

public class OfflineMapDao extends MapDatabase {

    public OfflineMapDao(Context context) {
        super(context);
    }

    public OfflineMapDao(Context context, boolean readOnly) {
        super(context, readOnly);
    }

    /**
     * Loads every offline_map row whose type code matches; both the type-one and type-two listing
     * methods go through here.
     */
    private List<MapInfo> queryByType(int type) {
        Cursor cursor = db.query("offline_map", null,
                "type=?", new String[] { String.valueOf(type) },
                null, null, null);
        return readAll(cursor);
    }

    /**
     * Turns each cursor row into a MapInfo through readMap; the cursor is closed even if reading
     * throws, and a null cursor yields an empty list.
     */
    private List<MapInfo> readAll(Cursor cursor) {
        List<MapInfo> mapList = new ArrayList<>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    MapInfo map = new MapInfo();
                    readMap(map, cursor);
                    mapList.add(map);
                }
            } finally {
                cursor.close();
            }
        }
        return mapList;
    }

    private int countByType(int type) {
        return count("offline_map", "type=?", new String[] { String.valueOf(type) });
    }

    /**
     * Maps the product's class to the stored type code; any other subclass throws, so createMap
     * and setMapType reject it before writing anything.
     */
    private int typeOf(BaseProduct product) {
        if (product instanceof MapProduct) {
            return 1;
        } else if (product instanceof LocusMap) {
            return 2;
        }
        throw new RuntimeException("Unknown type of map: " + product.getId());
    }

    /**
     * Reads only the first row, so a lookup by id returns one MapInfo, or null when nothing
     * matched; the cursor is closed in every case.
     */
    private MapInfo readFirst(Cursor cursor) {
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    MapInfo map = new MapInfo();
                    readMap(map, cursor);
                    return map;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Resolves each stored map_asset path against the map's directory; when there is no directory
     * the result is empty and the table is not queried.
     */
    public List<File> listAssets(MapInfo map) {
        List<File> fileList = new ArrayList<>();
        File dir = map.getFile();
        if (dir == null) {
            return fileList;
        }
        Cursor cursor = db.query("map_asset", null, "map=?", new String[] { map.getId() }, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("path"));
                    File file = new File(dir, path);
                    fileList.add(file);
                }
            } finally {
                cursor.close();
            }
        }
        return fileList;
    }

    /**
     * Replaces the map's file list: the old map_asset rows are deleted first so a rescan leaves no
     * duplicates, and the size is rebuilt from zero.
     */
    public List<String> registerAssets(MapInfo map, File dir) {
        db.delete("map_asset", "map=?", new String[]{ map.id });
        map.size = 0;
        String root = dir.getAbsolutePath();
        List<File> fileList = FileUtil.listFilesRecursively(dir);
        List<String> pathList = new ArrayList<>();
        for (File file : fileList) {
            // Stored paths keep their leading separator: root /maps/a and file /maps/a/tiles/1.png
            // give /tiles/1.png, which new File(dir, path) joins back under the directory.
            String path = file.getAbsolutePath().substring(root.length());
            pathList.add(path);
            ContentValues values = new ContentValues();
            values.put("map", map.id);
            values.put("path", path);
            values.put("size", file.length());
            db.insert("map_asset", null, values);
            map.size += file.length();
        }
        // The summed byte count is written back to the map row, which lets isComplete's size check
        // pass.
        ContentValues values = new ContentValues();
        values.put("size", map.size);
        db.update("offline_map", values, "id=?", new String[] { map.id });
        return pathList;
    }

    public MapInfo findMap(String id) {
        Cursor cursor = db.query("offline_map", null, "id=?", new String[] { id }, null, null, null);
        return readFirst(cursor);
    }

    /**
     * Refuses a duplicate id by checking findMap first; size and path stay unset here and are
     * written by registerAssets, setMapPath or updatePath.
     */
    public MapInfo createMap(BaseProduct product) {
        if (findMap(product.getId()) != null) {
            throw new RuntimeException("Attempt to create existing map: " + product.getId());
        }
        ContentValues values = new ContentValues();
        values.put("id", product.getId());
        values.put("type", typeOf(product));
        values.put("provider", product.getProvider().getId());
        values.put("time", product.getLastModified().getTime());
        db.insert("offline_map", null, values);
        MapInfo info = new MapInfo();
        info.id = product.getId();
        info.provider = product.getProvider().getId();
        info.time = product.getLastModified().getTime();
        return info;
    }

    public void setMapType(String id, BaseProduct product) {
        ContentValues values = new ContentValues();
        values.put("type", typeOf(product));
        db.update("offline_map", values, "id=?", new String[]{id});
    }

    /**
     * Copies the five stored columns into the given MapInfo; the cursor must already be positioned
     * on a row.
     */
    void readMap(MapInfo map, Cursor cursor) {
        map.id = cursor.getString(cursor.getColumnIndex("id"));
        map.provider = cursor.getString(cursor.getColumnIndex("provider"));
        map.time = cursor.getLong(cursor.getColumnIndex("time"));
        map.size = cursor.getLong(cursor.getColumnIndex("size"));
        map.path = cursor.getString(cursor.getColumnIndex("path"));
    }

    /**
     * Records where the map was installed and refreshes its time from the product's last-modified
     * date, both in one update.
     */
    public void setMapPath(BaseProduct product, File file) {
        ContentValues values = new ContentValues();
        values.put("time", product.getLastModified().getTime());
        values.put("path", file.getAbsolutePath());
        db.update("offline_map", values, "id=?", new String[]{product.getId()});
    }

    /**
     * Verify that all files are where they should be, with their recorded sizes.
     * @param id Map id to check.
     * @param dir Directory to record and use when the map has no usable directory.
     * @return true if no asset is missing or has a different size, otherwise false.
     */
    public boolean isComplete(String id, File dir) {
        // A map with no row, a size of zero or less, or no stored path counts as incomplete before
        // any file is checked.
        MapInfo map = findMap(id);
        if (map == null || map.size <= 0 || map.path == null) {
            Log.d("OfflineMap", "Not installed, or zero size, or null path: " + id);
            return false;
        }
        File rootDir = map.getFile();
        if (rootDir == null) {
            updatePath(map, dir);
            rootDir = dir;
        }
        Cursor cursor = db.query("map_asset", null, "map=?", new String[] { id }, null, null, null);
        if (cursor == null) {
            return true;
        }
        try {
            // A map with no registered assets is treated as incomplete.
            if (cursor.getCount() <= 0) {
                return false;
            }
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex("path"));
                long size = cursor.getLong(cursor.getColumnIndex("size"));
                File file = new File(rootDir, path);
                // Stops at the first missing file or size mismatch; the finally block still closes
                // the cursor.
                if (!file.exists() || file.length() != size) {
                    Log.d("OfflineMap", "Missing file or size mismatch: " + file.getAbsolutePath());
                    return false;
                }
            }
        } finally {
            cursor.close();
        }
        return true;
    }

    public List<MapInfo> getAll() {
        Cursor cursor = db.query("offline_map", null, null, null, null, null, null);
        return readAll(cursor);
    }

    /**
     * Files are deleted before the rows because listAssets reads the asset paths from map_asset;
     * an unknown id only logs.
     */
    public void deleteMap(String id) {
        MapInfo map = findMap(id);
        if (map == null) {
            Log.d("OfflineMap", "Not installed: " + id);
            return;
        }
        File dir = map.getFile();
        if (dir != null) {
            // Collects each asset's parent folder; every one of those folders other than the map
            // root is then removed with all its contents, including files that are not in
            // map_asset.
            Set<File> folderSet = new TreeSet<>();
            for (File file : listAssets(map)) {
                folderSet.add(file.getParentFile());
                file.delete();
            }

            for (File folder : folderSet) {
                if (!folder.equals(dir)) {
                    FileUtil.deleteRecursively(folder);
                }
            }
            // The root itself is removed only when no file remains anywhere under it.
            List<File> exist = FileUtil.listFilesRecursively(dir);
            if (exist.size() == 0) {
                dir.delete();
            }
        }
        db.delete("map_asset", "map=?", new String[] { id });
        db.delete("offline_map", "id=?", new String[] { id });
    }

    public void updatePath(MapInfo map, File dir) {
        ContentValues values = new ContentValues();
        values.put("path", dir.getAbsolutePath());
        db.update("offline_map", values, "id=?", new String[] { map.id });
    }

    /**
     * Type code 1 is the code typeOf assigns to MapProduct.
     */
    public List<MapInfo> listTypeOneMaps() {
        return queryByType(1);
    }

    /**
     * An unknown id gives an empty immutable list rather than null.
     */
    public List<File> listAssetsById(String id) {
        MapInfo map = findMap(id);
        if (map == null) {
            return Collections.emptyList();
        }
        return listAssets(map);
    }

    public int countTypeOneMaps() {
        return countByType(1);
    }

    /**
     * Type code 2 is the code typeOf assigns to LocusMap.
     */
    public List<MapInfo> listTypeTwoMaps() {
        return queryByType(2);
    }

    public int countTypeTwoMaps() {
        return countByType(2);
    }
}
