/*
 * Installs one downloaded map as a Runnable. run either unpacks a .zip into a per-map dir under
 * the maps dir or moves a .map file into that dir under the map id. It then registers the dir's
 * files as assets in the offline database, moves them up into the maps dir, records the path and
 * broadcasts INSTALLED. For a MapProduct it then queues a style and hill shading and uploads the
 * map file's header metadata. Any exception in these steps deletes the map's record and broadcasts
 * INSTALL_ERROR, and the download file and the per-map dir are deleted in every case.
 */
package org.evvirel.mapmanager.task;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileInfo;
import org.evvirel.mapmanager.BaseProduct;
import org.evvirel.mapmanager.HillShadingProvider;
import org.evvirel.mapmanager.HillShadingManager;
import org.evvirel.mapmanager.LocusMap;
import org.evvirel.mapmanager.MapPreferences;
import org.evvirel.mapmanager.MapProduct;
import org.evvirel.mapmanager.MapRepository;
import org.evvirel.mapmanager.R;
import org.evvirel.mapmanager.restful.ProductCatalog;
import org.evvirel.mapmanager.database.MapInfo;
import org.evvirel.mapmanager.database.OfflineMapDao;
import org.evvirel.mapmanager.service.MapInstallService;
import org.evvirel.mapmanager.util.FileUtil;
import org.evvirel.mapmanager.util.HttpUtil;
import org.evvirel.mapmanager.util.MapFileUtil;
import org.evvirel.mapmanager.service.DownloadService;
import org.evvirel.proto.Bounds;
import org.evvirel.proto.MapMetadata;
import org.evvirel.proto.Position;

public class MapInstaller extends BroadcastTask {
    private String fileName;
    private BaseProduct map;
    private File downloadFile;
    private File rootDir;
    /**
     * Staging dir rootDir/<map id>. Assets are registered here before they are moved to rootDir,
     * and the dir is removed at the end of every run.
     */
    private File mapDir;

    public MapInstaller(Context context, BaseProduct map, File downloadFile, File mapsDir) {
        super(context);
        this.map = map;
        this.downloadFile = downloadFile;
        this.rootDir = mapsDir;
        // fileName is the last segment of the map URI's path, and in run its extension decides
        // whether the download is unzipped or moved.
        this.fileName = new File(map.getUri().getPath()).getName();
        this.mapDir = new File(mapsDir, map.getId());
    }

    /**
     * Clears targetDir before extracting so that files from a previous attempt are not registered
     * with this one. Each entry title the unzip reports is broadcast as INSTALLING progress.
     */
    private void unzipMap(File zipFile, File targetDir) throws IOException {
        if (targetDir.exists()) {
            FileUtil.deleteRecursively(targetDir);
        }
        targetDir.mkdirs();
        Log.d("MapInstaller", "Unzipping: " + zipFile.getAbsolutePath() + " => " + targetDir.getAbsolutePath() + "/");
        FileUtil.unzip(zipFile, targetDir, title ->
                sendMapMessage(map.getId(), "org.evvirel.mapmanager.BROADCAST_MAP_INSTALLING", context.getString(R.string.unzipping, title)));
    }

    /**
     * Reads the header of the map file found among the map's registered assets and uploads it to
     * the product catalog as MapMetadata. It returns quietly when no map file is found. A failed
     * upload is only logged, so it does not turn the map into an install error. The file is closed
     * right after its info is read because only the copied fields are used afterwards.
     */
    private void updateMapInfo(OfflineMapDao db, MapProduct map) {
        MapFile file = MapFileUtil.findMapFile(db.listAssetsById(map.getId()), null);
        if (file == null) {
            return;
        }
        MapFileInfo mapInfo = file.getMapFileHeader().getMapFileInfo();
        file.close();
        org.mapsforge.core.model.BoundingBox bbox = mapInfo.boundingBox;

        // Use Mapsforge map file's embedded information to update metadata on server.
        Bounds.Builder rectBuilder = Bounds.newBuilder()
                .setMaxLatitude(bbox.maxLatitude)
                .setMaxLongitude(bbox.maxLongitude)
                .setMinLatitude(bbox.minLatitude)
                .setMinLongitude(bbox.minLongitude);
        MapMetadata.Builder builder = MapMetadata.newBuilder()
                .setBoundingBox(rectBuilder.build())
                .setFileSize(mapInfo.fileSize)
                .setFileVersion(mapInfo.fileVersion)
                .setMapDate(mapInfo.mapDate)
                .setNumberOfSubFiles(mapInfo.numberOfSubFiles)
                .setProjectionName(mapInfo.projectionName)
                .setTilePixelSize(mapInfo.tilePixelSize)
                .setZoomLevelMin(mapInfo.zoomLevelMin)
                .setZoomLevelMax(mapInfo.zoomLevelMax)
                ;
        // Optional header fields can be null, so each is set only when present, because generated
        // protobuf setters reject null.
        if (mapInfo.comment != null) {
            builder.setComment(mapInfo.comment);
        }
        if (mapInfo.createdBy != null) {
            builder.setCreatedBy(mapInfo.createdBy);
        }
        if (mapInfo.languagesPreference != null) {
            builder.setLanguagesPreference(mapInfo.languagesPreference);
        }
        if (mapInfo.startPosition != null) {
            builder.setStartPosition(Position.newBuilder().setLatitude(mapInfo.startPosition.latitude).setLongitude(mapInfo.startPosition.longitude).build());
        }
        if (mapInfo.startZoomLevel != null) {
            builder.setStartZoomLevel(mapInfo.startZoomLevel);
        }

        // A new request queue is created for this single call and stopped in finally.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        try {
            ProductCatalog.getInstance(requestQueue)
                    .updateMapInfo(map.getProvider().getId(), map.getId(), builder.build());
        } catch (Exception e) {
            Log.e("MapInstaller", "Failed to update map info.", e);
        } finally {
            requestQueue.stop();
        }

    }

    /**
     * Queues extra downloads for the map, and each kind is gated by its own preference. A style is
     * queued only when one exists for the map, it is not already in the database and its URI is
     * not already downloading. When size and modification time are unknown, they are fetched
     * synchronously first.
     */
    private void autoInstallExtras(OfflineMapDao db, MapProduct map) throws InterruptedException, ExecutionException {
        DownloadService downloadService = new DownloadService(context);
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        try {
            if (MapPreferences.isAutoInstallMapStyle(context)) {
                MapRepository repository = new MapRepository(context);
                LocusMap style = repository.getLocusMapFor(map);
                if (style != null && db.findMap(style.getId()) == null && !downloadService.isDownloading(style.getUri())) {
                    Log.d("MapInstaller", "Auto-installing style: " + style.getId());
                    if (style.getLastModified() == null) {
                        HttpUtil.fetchSizeAndTimeSync(requestQueue, style);
                    }
                    downloadService.enqueueMap(style, map);
                }

            }
            if (MapPreferences.isAutoInstallHillShading(context)) {
                HillShadingManager hillShadingManager = new HillShadingManager(context);
                // Only the provider keys of the returned map are used here.
                Set<HillShadingProvider> providers = hillShadingManager.getProvidersFor(map).keySet();
                Log.d("MapInstaller", "Auto-installing hill shading for " + map.getId() + "...");
                // Check size prior to download
                for (HillShadingProvider provider : providers) {
                    if (provider.getLastModified() == null) {
                        HttpUtil.fetchSizeAndTimeSync(requestQueue, provider);
                    }
                }
                downloadService.enqueueMissingHillShading(providers, map);
            }
        } finally {
            requestQueue.stop();
            downloadService.cancelAll();
        }
    }

    @Override
    public void run() {
        OfflineMapDao db = new OfflineMapDao(context);
        try {
            Log.d("MapInstaller", "Installing map: " + map.getId());
            sendMapMessage(map.getId(), "org.evvirel.mapmanager.BROADCAST_MAP_INSTALLING", context.getString(R.string.installing));

            try {
                try {
                    if (fileName.endsWith(".zip")) {
                        unzipMap(downloadFile, mapDir);
                    } else if (fileName.endsWith(".map")) {
                        String targetFileName = map.getId() + ".map";
                        Log.d("MapInstaller", "Moving " + downloadFile.getAbsolutePath() + " to " + mapDir.getAbsolutePath() + "/" + targetFileName);
                        FileUtil.moveFile(downloadFile, mapDir, targetFileName);
                    }

                    try {
                        // An existing record for the map id is reused, so a reinstall updates the
                        // record instead of adding a second one.
                        MapInfo mapInfo = db.findMap(map.getId());
                        if (mapInfo == null) {
                            mapInfo = db.createMap(map);
                        }
                        // Assets are registered while they are still in mapDir, before the move to
                        // rootDir, and setMapPath then points the record at rootDir.
                        List files = db.registerAssets(mapInfo, mapDir);
                        Log.d("MapInstaller", map.getId() + ": " + files.size() + " entries, with " + mapInfo.getSize() + " bytes occupied.");
                        FileUtil.moveFiles(mapDir, rootDir, title ->
                                sendMapMessage(map.getId(), "org.evvirel.mapmanager.BROADCAST_MAP_INSTALLING", context.getString(R.string.moving, title)));

                        db.setMapPath(map, rootDir);
                        // INSTALLED is sent before the extras and the metadata upload, so the map
                        // stops counting as installing before the receivers redraw it.
                        MapInstallService.clearInstallingMapId();
                        sendMapMessage(mapInfo.getId(), "org.evvirel.mapmanager.BROADCAST_MAP_INSTALLED", null);
                        Log.d("MapInstaller", "Map installed: " + mapInfo.getId());

                        // Extras and the metadata upload apply only to a MapProduct; for other
                        // BaseProduct kinds the install ends after INSTALLED.
                        if (map instanceof MapProduct) {
                            autoInstallExtras(db, (MapProduct) map);
                            updateMapInfo(db, (MapProduct) map);
                        }
                    } finally {
                        // Runs after success or failure and removes the staging dir along with
                        // anything the move left in it.
                        FileUtil.deleteRecursively(mapDir);
                    }
                } catch (Exception e) {
                    Log.e("MapInstaller", "Failed to install: " + map.getId(), e);
                    // The map's record is removed on failure so that a partly installed map is not
                    // listed. The error broadcast carries the exception message, which can be
                    // null.
                    db.deleteMap(map.getId());
                    sendMapMessage(map.getId(), "org.evvirel.mapmanager.BROADCAST_MAP_INSTALL_ERROR", e.getMessage());
                }
            } finally {
                // The downloaded file is deleted whether the install succeeded or failed.
                downloadFile.delete();
            }
        } finally {
            db.close();
        }
    }
}
