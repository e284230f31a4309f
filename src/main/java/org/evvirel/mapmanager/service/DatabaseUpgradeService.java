/*
 * Runs a one-off background upgrade of stored map data after the app's database version changes.
 * startUpgrade sends an intent with the old and new version numbers, and onHandleIntent reads them
 * back on the IntentService worker thread and passes them to upgradeDatabase. The upgrade steps
 * cascade by old version: versions 1 to 3 first register hill shading tiles for each catalogued
 * map, and then every older version records each map's type.
 */
package org.evvirel.mapmanager.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.evvirel.mapmanager.BaseProduct;
import org.evvirel.mapmanager.MapProduct;
import org.evvirel.mapmanager.MapRepository;
import org.evvirel.mapmanager.MapPreferences;
import org.evvirel.mapmanager.database.HillShadingDatabase;
import org.evvirel.mapmanager.database.MapInfo;
import org.evvirel.mapmanager.database.OfflineMapDao;
import org.evvirel.mapmanager.util.MapFileUtil;

public class DatabaseUpgradeService extends IntentService {
    public DatabaseUpgradeService(String name) {
        super(name);
    }

    public DatabaseUpgradeService() {
        super("DatabaseUpgrader");
    }

    /**
     * Both extras and the action string are read back in onHandleIntent under the same keys, so
     * the two must stay in step.
     */
    public static void startUpgrade(Context context, int oldVersion, int newVersion) {
        Intent intent = new Intent(context, DatabaseUpgradeService.class);
        intent.setAction("org.evvirel.mapmanager.UPGRADE_DATABASE");
        intent.putExtra("oldVersion", oldVersion);
        intent.putExtra("newVersion", newVersion);
        context.startService(intent);
    }

    /**
     * Opens the catalog and the hill shading database, then releases both in nested finally blocks
     * so each is closed even if a step throws; the hill shading database closes first. An
     * oldVersion of -1, or any value above 4, matches no case and leaves the data unchanged.
     */
    protected void upgradeDatabase(int oldVersion, int newVersion) {
        MapRepository mapRepository = MapRepository.getInstance(this);
        OfflineMapDao offlineMapDao = new OfflineMapDao(this);
        try {
            HillShadingDatabase hillShadingDatabase = new HillShadingDatabase(this);
            try {
                // Cases run from oldest to newest and fall through. For example, an old version of
                // 2 runs the tile step for versions 1 to 3 and then the version 4 type step.
                switch (oldVersion) {
                    case 1:
                    case 2:
                    case 3:
                        File shadingFileDir = MapPreferences.getHillShadingDir(this);
                        // No map has a type before version 5, so the catalog tells the map products.
                        List<MapInfo> mapToUpgrade = offlineMapDao.getAll();
                        for (MapInfo mapInfo : mapToUpgrade) {
                            BaseProduct product = mapRepository.getMapById(mapInfo.getId());
                            // Products that are not MapProduct have no tile names to list and are
                            // skipped.
                            if (!(product instanceof MapProduct)) continue;
                            MapProduct map = (MapProduct) product;
                            List<String> hillShadingNames = Arrays.asList(MapFileUtil.listTileNames(this, map));
                            hillShadingDatabase.insertBlocks(mapInfo.getId(), hillShadingNames, shadingFileDir);
                        }
                        // falls through: upgrading from version 3 also needs the version 4 upgrade
                    case 4:
                        // The catalog is read again here, so this step works on the full list
                        // whether it was entered directly or by falling through.
                        List<MapInfo> mapsInfo = offlineMapDao.getAll();
                        for (MapInfo mapInfo : mapsInfo) {
                            BaseProduct map = mapRepository.getMapById(mapInfo.getId());
                            offlineMapDao.setMapType(mapInfo.getId(), map);
                        }
                }
            } finally {
                hillShadingDatabase.close();
            }
        } finally {
            offlineMapDao.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("org.evvirel.mapmanager.UPGRADE_DATABASE".equals(action)) {
            // -1 stands for a missing extra and falls outside every upgrade case.
            int oldVersion = intent.getIntExtra("oldVersion", -1);
            int newVersion = intent.getIntExtra("newVersion", -1);
            upgradeDatabase(oldVersion, newVersion);
        }
    }
}
