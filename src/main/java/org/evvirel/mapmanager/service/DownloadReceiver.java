/*
 * Reacts to the system download manager's completion broadcasts for downloads that this app
 * recorded in its DownloadDatabase. onReceive finds the record for the finished id, asks the
 * download manager whether it succeeded, and hands the item to handleCompletedDownload, which
 * branches on the item type. An APK opens the package installer, a map or hill shading file goes
 * to MapInstallService, and a failed map download is reported by a local broadcast. The record is
 * deleted whatever the outcome, and then the database is closed.
 */
package org.evvirel.mapmanager.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.evvirel.mapmanager.BaseProduct;
import org.evvirel.mapmanager.DownloadItem;
import org.evvirel.mapmanager.MapProduct;
import org.evvirel.mapmanager.MapRepository;
import org.evvirel.mapmanager.database.DownloadDatabase;

public class DownloadReceiver extends BroadcastReceiver {
    private Intent createInstallIntent(final Context context, final File file) {
        final Uri fileUri = Uri.fromFile(file);
        final Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName(), file);
        } else {
            uri = fileUri;
        }

        final Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setData(uri);
        // NEW_TASK is needed because the activity is started from a receiver context rather than
        // an activity. The read grant lets the installer open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

    /**
     * isSuccessful only picks the action for each type. A failed APK or hill shading download does
     * nothing more, while a failed map download sends BROADCAST_MAP_INSTALL_ERROR with the map id
     * to local listeners.
     */
    private void handleCompletedDownload(Context context, DownloadDatabase downloadStore, DownloadItem item, boolean isSuccessful) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        switch (item.getType()) {
            case APK:
                if (isSuccessful) {
                    Log.d("DownloadReceiver", "Starting package installer...");
                    context.startActivity(createInstallIntent(context, item.getFile()));
                }
                break;
            case MAP:
                MapRepository mapRepository = new MapRepository(context);
                BaseProduct map = mapRepository.getMapByUrl(item.getUri());
                // The map is looked up by its download URL. If no product matches, neither the
                // install nor the error broadcast happens.
                if (map == null) {
                    Log.e("DownloadReceiver", "Map not found: " + item.getUri());
                    return;
                }
                if (isSuccessful) {
                    // The product gets the size and modification time stored for the download
                    // before it is passed to the installer.
                    map.setLastModified(new Date(item.getLastModified()));
                    map.setSize(item.getSize());
                    MapInstallService.startMapInstall(context, item.getFile(), map);
                } else {
                    Intent intent = new Intent("org.evvirel.mapmanager.BROADCAST_MAP_INSTALL_ERROR");
                    intent.putExtra("org.evvirel.mapmanager.EXTRA_MAP_ID", map.getId());
                    broadcastManager.sendBroadcast(intent);
                }
                break;
            case HILL_SHADING:
                MapRepository repository = new MapRepository(context);
                // Every map registered against this hill shading URL is collected, so one shading
                // file is installed for all the maps waiting on it.
                List<MapProduct> maps = downloadStore.listMaps(repository, item.getUri());
                if (isSuccessful) {
                    MapInstallService.startHillShadingInstall(context, item.getUri(), item.getFile(), maps);
                }
                break;
            default:
                throw new RuntimeException("Unexpected type: " + item.getType());
        }
    }

    /**
     * Returns true only when the download manager has a row for the query and its status is
     * STATUS_SUCCESSFUL. A null cursor, no row, or any other status gives false, and the cursor is
     * always closed.
     */
    private boolean isDownloadSuccessful(Context context, DownloadManager.Query query) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    if (cursor.getCount() > 0) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                return true;
                            default:
                                return false;
                        }
                    }
                }
                return false;
            } finally {
                cursor.close();
            }
        } else {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (!action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            Log.d("DownloadReceiver", "Ignoring action: " + action);
            return;
        }
        // -1 is the default for a missing id extra, and such broadcasts are ignored.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id == -1) {
            return;
        }
        DownloadDatabase store = new DownloadDatabase(context);
        try {
            DownloadItem item = store.findById(id);
            // Downloads that have no record, such as those not started here or already removed,
            // are left alone.
            if (item == null) {
                Log.d("DownloadReceiver", "Not managed or deleted download: " + id);
                return;
            }
            try {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);

                boolean isSuccessful = isDownloadSuccessful(context, query);
                if (isSuccessful) {
                    Log.d("DownloadReceiver", "Download complete: " + id);
                } else {
                    Log.d("DownloadReceiver", "Download not complete: " + id);
                }
                handleCompletedDownload(context, store, item, isSuccessful);
            } finally {
                // Deleting in finally removes the record even when handling throws, after which
                // isDownloading in DownloadService no longer finds the URL.
                store.delete(item.getUri());
            }
        } finally {
            store.close();
        }
    }
}
