/*
 * Moves installed content from one storage directory to another according to a MigrationType. The
 * work sits between a MIGRATING broadcast and a MIGRATED broadcast, and MIGRATED is sent in
 * finally even if the migration throws. Hill shading moves every file in the source dir. The other
 * three types select map records from the offline database, keep those that have a stored path,
 * and move each one found under the source dir to the same relative place under the target dir,
 * updating its stored path. A failure on one map is logged, and the remaining maps still run.
 */
package org.evvirel.mapmanager.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.evvirel.mapmanager.LocusMap;
import org.evvirel.mapmanager.MapRepository;
import org.evvirel.mapmanager.database.MapInfo;
import org.evvirel.mapmanager.database.OfflineMapDao;
import org.evvirel.mapmanager.util.FileUtil;

public class MapMigrater extends BroadcastTask{
    private MigrationType type;
    private File sourceDir;
    private File targetDir;
    private MapRepository mapRepository;

    public MapMigrater(Context context, MigrationType type, File sourceDir, File targetDir) {
        super(context);
        this.type = type;
        this.sourceDir = sourceDir;
        this.targetDir = targetDir;
        mapRepository = MapRepository.getInstance(context);
    }

    /**
     * Every enum value returns from inside the switch, so the trailing return is never reached.
     */
    private String getMigratingAction(MigrationType type) {
        switch (type) {
            case MAP_FILE:
                return "org.evvirel.mapmanager.BROADCAST_MAP_FILE_MIGRATING";
            case HILL_SHADING:
                return "org.evvirel.mapmanager.BROADCAST_HILL_SHADING_MIGRATING";
            case MAP_STYLE:
                return "org.evvirel.mapmanager.BROADCAST_MAP_STYLE_MIGRATING";
            case LOCUS_STYLE:
                return "org.evvirel.mapmanager.BROADCAST_LOCUS_STYLE_MIGRATING";
        }
        return null;
    }

    /**
     * Mirrors getMigratingAction with the matching MIGRATED actions.
     */
    private String getMigratedAction(MigrationType type) {
        switch (type) {
            case MAP_FILE:
                return "org.evvirel.mapmanager.BROADCAST_MAP_FILE_MIGRATED";
            case HILL_SHADING:
                return "org.evvirel.mapmanager.BROADCAST_HILL_SHADING_MIGRATED";
            case MAP_STYLE:
                return "org.evvirel.mapmanager.BROADCAST_MAP_STYLE_MIGRATED";
            case LOCUS_STYLE:
                return "org.evvirel.mapmanager.BROADCAST_LOCUS_STYLE_MIGRATED";
        }
        return null;
    }

    /**
     * Keeps only maps that have a stored path, because records without one have nothing on disk to
     * move.
     */
    private List<MapInfo> filterWithFile(List<MapInfo> maps) {
        List<MapInfo> results = new ArrayList<>();
        for (MapInfo map : maps) {
            if (map.getPath() == null) {
                continue;
            }
            results.add(map);
        }
        return results;
    }

    /**
     * Drops maps without a path, like filterWithFile, then splits the rest by the repository entry
     * looked up by map id. With locusStyleOnly true it keeps maps whose entry isLocus, and with
     * false it keeps the others.
     */
    private List<MapInfo> filterByStyle(List<MapInfo> maps, boolean locusStyleOnly) {
        List<MapInfo> results = new ArrayList<>();
        for (MapInfo map : maps) {
            if (map.getPath() == null) {
                continue;
            }
            LocusMap style = mapRepository.getMapById(map.getId());
            if (locusStyleOnly && style.isLocus() || !locusStyleOnly && !style.isLocus()) {
                results.add(map);
            }
        }
        return results;
    }

    /**
     * An IOException is logged and not rethrown, so run still sends the MIGRATED broadcast
     * afterwards.
     */
    private void migrateHillShading(File sourceDir, File targetDir) {
        try {
            FileUtil.moveFiles(sourceDir, targetDir, title ->
                    Log.d("MapMigrater", "Migrating hill shading: " + title));
        } catch (IOException e) {
            Log.e("MapMigrater", "Failed to migrate hill shading.", e);
        }
    }

    private void migrateMaps(OfflineMapDao db, List<MapInfo> maps, File sourceDir, File targetDir) {
        String sourcePath = sourceDir.getAbsolutePath();
        for (MapInfo map : maps) {
            // Only maps stored at or under sourcePath are moved. E.g. source "/sd/maps" and path
            // "/sd/maps/abc" give relative "/abc" and target targetDir/abc; "/sd/maps2" stays.
            if ((map.getPath() + File.separator).startsWith(sourcePath + File.separator)) {
                // The relative part keeps its leading separator, for example "/abc", and
                // File(targetDir, "/abc") resolves it to targetDir/abc.
                String relativePath = map.getPath().substring(sourcePath.length());
                File target = new File(targetDir, relativePath);
                try {
                    File file = new File(map.getPath());
                    FileUtil.moveFiles(file, target, title ->
                            Log.d("MapMigrater", "Migrating map: " + map.getId() + " => " + title));
                    // After the contents are moved, the source entry itself is deleted;
                    // File.delete succeeds only on a file or an empty directory.
                    file.delete();
                    // The stored path is updated only when the move threw no IOException.
                    db.updatePath(map, target);
                } catch (IOException e) {
                    Log.e("MapMigrater", "Failed to migrate map: " + map.getId(), e);
                }
            } else {
                Log.d("MapMigrater", "Skipping " + map.getId() + " (" + map.getPath() + " not in " + sourcePath + ")");
            }
        }
    }

    @Override
    public void run() {
        OfflineMapDao db = new OfflineMapDao(context);
        try {
            sendBroadcast(new Intent(getMigratingAction(type)));
            try {
                // MAP_FILE works on the type-one maps, while MAP_STYLE and LOCUS_STYLE split the
                // type-two list between them.
                switch (type) {
                    case MAP_FILE:
                        migrateMaps(db, filterWithFile(db.listTypeOneMaps()), sourceDir, targetDir);
                        break;
                    case HILL_SHADING:
                        migrateHillShading(sourceDir, targetDir);
                        break;
                    case MAP_STYLE:
                        migrateMaps(db, filterByStyle(db.listTypeTwoMaps(), false), sourceDir, targetDir);
                        break;
                    case LOCUS_STYLE:
                        migrateMaps(db, filterByStyle(db.listTypeTwoMaps(), true), sourceDir, targetDir);
                        break;
                }
            } finally {
                sendBroadcast(new Intent(getMigratedAction(type)));
            }
        } finally {
            db.close();
        }
    }

    /**
     * The four kinds of content that run can migrate, each with its own pair of MIGRATING and
     * MIGRATED actions.
     */
    public enum MigrationType {
        MAP_FILE, HILL_SHADING, MAP_STYLE, LOCUS_STYLE
    }
}
