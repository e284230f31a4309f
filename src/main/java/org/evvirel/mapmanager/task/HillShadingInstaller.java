/*
 * Installs hill-shading tiles from one downloaded zip for each of several maps. run opens one
 * database and calls installHillShading for each map; an IOException for one map is logged and the
 * next map still runs, and the database is closed in finally. For each map, the tile names its map
 * file needs are matched against the provider whose URI equals the mirror. The matching .hgt
 * entries are unzipped into a temporary dir, moved into installDir under tile-based names,
 * recorded in the database, and an INSTALLED broadcast is sent for that map.
 */
package org.evvirel.mapmanager.task;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.evvirel.mapmanager.R;
import org.evvirel.mapmanager.HillShadingProvider;
import org.evvirel.mapmanager.HillShadingManager;
import org.evvirel.mapmanager.MapProduct;
import org.evvirel.mapmanager.database.HillShadingDatabase;
import org.evvirel.mapmanager.util.FileUtil;
import org.evvirel.mapmanager.util.MapFileUtil;

public class HillShadingInstaller extends BroadcastTask{
    private File downloadFile;
    private File installDir;
    private ArrayList<MapProduct> maps;
    private URI uri;

    public HillShadingInstaller(Context context, URI uri, ArrayList<MapProduct> maps, File downloadFile, File installDir) {
        super(context);
        this.uri = uri;
        this.maps = maps;
        this.downloadFile = downloadFile;
        this.installDir = installDir;
    }

    /**
     * Only the first provider whose URI equals the mirror is used, because the break ends the loop
     * after it. If no provider matches, nothing is moved, recorded or broadcast for that map.
     */
    private void installHillShading(HillShadingDatabase db, MapProduct map, URI mirror, File zipFile) throws IOException {
        Log.d("HillShadingInstaller", "Installing hill shading " + zipFile.getName() + " for: " + map.getId());
        HillShadingManager hillShadingManager = HillShadingManager.create(context);
        String[] mapTiles = MapFileUtil.listTileNames(context, map);
        Map<HillShadingProvider, List<String>> providers = hillShadingManager.getProvidersFor(Arrays.asList(mapTiles));
        for (Map.Entry<HillShadingProvider, List<String>> entry : providers.entrySet()) {
            if (!entry.getKey().getUri().equals(mirror)) {
                continue;
            }
            // Maps each tile name to the archive entry path whose file name is tile + ".hgt", so
            // tile T matches an entry such as dir/T.hgt. The TreeMap makes the moves run in sorted
            // tile order, and a later matching entry replaces an earlier one.
            Map<String, String> tileFiles = new TreeMap<>();
            for (String tile : entry.getValue()) {
                for (String file : entry.getKey().getTiles()) {
                    if (new File(file).getName().equals(tile + ".hgt")) {
                        tileFiles.put(tile, file);
                        Log.d("HillShadingInstaller",
                                tile + " => " + entry.getKey().getUri() + ": " + file);
                    }
                }
            }
            moveHillShadingFiles(map, zipFile, tileFiles);

            db.insertBlocks(map.getId(), Arrays.asList(mapTiles), installDir);
            sendMapMessage(map.getId(), "org.evvirel.mapmanager.BROADCAST_HILL_SHADING_INSTALLED", null);
            break;
        }
    }

    /**
     * Empties root first so that files from an earlier run cannot mix in. It then extracts only
     * the entries the filter accepts and broadcasts an INSTALLING message with each title the
     * unzip reports.
     */
    private void unzipHillShading(MapProduct map, File zipFile, File root, FileUtil.NameFilter filter) throws IOException {
        if (root.exists()) {
            FileUtil.deleteRecursively(root);
        }
        root.mkdirs();
        Log.d("HillShadingInstaller", "Unzipping: " + zipFile.getAbsolutePath() + " => " + root.getAbsolutePath() + "/");
        FileUtil.unzipFiltered(zipFile, root, filter, title ->
                sendMapMessage(map.getId(), "org.evvirel.mapmanager.BROADCAST_HILL_SHADING_INSTALLING",
                        context.getString(R.string.unzipping_hill_shading, title)));
    }

    private void moveHillShadingFiles(MapProduct map, File zipFile, Map<String, String> tileFiles) throws IOException {
        // A per-run staging dir under the cache dir, named by the current time in milliseconds.
        // The finally block removes it even when the unzip or a move fails.
        File unzippedDir = new File(context.getCacheDir(),
                String.valueOf(System.currentTimeMillis()));
        try {
            // The filter compares each entry name with the full entry paths collected in
            // tileFiles, so only the needed tiles are extracted.
            unzipHillShading(map, zipFile, unzippedDir, name -> tileFiles.values().contains(name));
            for (Map.Entry<String, String> entry : tileFiles.entrySet()) {
                File source = new File(unzippedDir, entry.getValue());
                String name = entry.getKey() + ".hgt";
                sendMapMessage(map.getId(), "org.evvirel.mapmanager.BROADCAST_HILL_SHADING_INSTALLING",
                        context.getString(R.string.moving_hill_shading, name));
                // Each extracted entry is renamed to tile + ".hgt", which drops any directory it
                // had inside the archive.
                FileUtil.moveFile(source, installDir, name);
            }
        } finally {
            FileUtil.deleteRecursively(unzippedDir);
        }
    }

    @Override
    public void run() {
        HillShadingDatabase db = new HillShadingDatabase(context);
        try {
            for (MapProduct map : maps) {
                try {
                    installHillShading(db, map, uri, downloadFile);
                } catch (IOException e) {
                    Log.e("HillShadingInstaller", "Failed to install hill shading for map: " + map.getId(), e);
                }
            }
        } finally {
            db.close();
        }
    }
}
