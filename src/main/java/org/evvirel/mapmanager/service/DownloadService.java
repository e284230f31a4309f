/*
 * Starts, tracks and cancels file downloads through the system DownloadManager. Each active
 * download is kept in a DownloadDatabase keyed by its URL, together with the maps waiting on it.
 * The public enqueue methods first make sure the product has a modification time, fetching size
 * and time over HTTP with a Volley queue when it is missing, and then call startDownload. Every
 * access to the download database is synchronized on it, because startDownload can run from Volley
 * response callbacks as well as directly. cancelAll stops the queue and closes the database.
 */
package org.evvirel.mapmanager.service;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.evvirel.mapmanager.BaseProduct;
import org.evvirel.mapmanager.DownloadInfo;
import org.evvirel.mapmanager.DownloadItem;
import org.evvirel.mapmanager.HillShadingProvider;
import org.evvirel.mapmanager.MapProduct;
import org.evvirel.mapmanager.database.DownloadDatabase;
import org.evvirel.mapmanager.util.HttpUtil;

public class DownloadService {
    private final DownloadManager downloadManager;
    private final DownloadDatabase downloadStore;
    private final RequestQueue requestQueue;

    public DownloadService(Context context) {
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.downloadStore = new DownloadDatabase(context);
        this.requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Returns the bytes received so far for one download id. It returns 0 when the download
     * manager returns no cursor or has no row for the id.
     */
    private long getDownloadedBytes(long id) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);

        Cursor cursor = downloadManager.query(query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    long bytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    return bytes;
                }
                return 0;
            } finally {
                cursor.close();
            }
        } else {
            return 0;
        }
    }

    /**
     * If a download for the same URL is already recorded, the given maps are only added to that
     * record and no second transfer is enqueued. This way two maps that need one hill shading file
     * share a single download.
     */
    private void startDownload(String name, DownloadItem item, MapProduct... maps) {
        synchronized (downloadStore) {
            URI uri = item.getUri();
            if (downloadStore.findByUrl(uri.toString()) != null) {
                Log.d("DownloadService", "Updating existing download: " + uri);
                downloadStore.insertMaps(uri, maps);
                return;
            }
            Log.d("DownloadService", "Starting download: " + uri);

            File file = item.getFile();
            // A leftover file at the destination is deleted before the transfer. When there is
            // none, any missing parent directories are created.
            if (file.exists()) {
                file.delete();
            } else {
                File dir = file.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uri.toString()));
            request.setDescription(name);
            request.setDestinationUri(Uri.fromFile(file));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            long id = downloadManager.enqueue(request);

            // The record is written after enqueue because it is keyed by the id the download
            // manager returns.
            downloadStore.insert(id, item, maps);
        }
    }

    /**
     * Maps each recorded download of the given type to the bytes received so far. The TreeMap
     * orders entries by DownloadItem's own ordering, so DownloadItem must be comparable.
     */
    public Map<DownloadItem, Long> getProgress(DownloadItem.Type type) {
        synchronized (downloadStore) {
            Map<DownloadItem, Long> map = new TreeMap<>();
            List<DownloadItem> downloads = downloadStore.listByType(type);
            for (DownloadItem item : downloads) {
                long id = downloadStore.getId(item);
                long bytes = getDownloadedBytes(id);
                Log.d("DownloadService", "Progress: " + item.getUri() + " => " + bytes + "/" + item.getSize());
                map.put(item, bytes);
            }
            return map;
        }
    }

    public void cancelAll() {
        // Cancelled Volley requests deliver no response, so their callbacks do not start a
        // download after the database below is closed.
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
        synchronized (downloadStore) {
            downloadStore.close();
        }
    }

    /**
     * A product without a modification time first has its size and time fetched over HTTP. The
     * download starts only on success, and an error is just logged.
     */
    public void downloadFile(String description, DownloadInfo product) {
        if (product.getLastModified() == null) {
            HttpUtil.requestSizeAndTime(requestQueue, product,
                    response -> startDownload(description, DownloadItem.fromProduct(product)),
                    error -> Log.e("DownloadService", "Failed to get size and time.", error));
        } else {
            startDownload(description, DownloadItem.fromProduct(product));
        }
    }

    /**
     * Each hill shading product is downloaded for the given map. A product that is already being
     * downloaded only gains this map as a waiter, through startDownload.
     */
    public void enqueueMissingHillShading(Collection<HillShadingProvider> products, final MapProduct map) {
        if (products.isEmpty()) {
            Log.d("DownloadService", "No missing hill shading: " + map.getId());
            return;
        }
        for (final HillShadingProvider product : products) {
            if (product.getLastModified() == null) {
                HttpUtil.requestSizeAndTime(requestQueue, product,
                        response -> startDownload(null, DownloadItem.fromProduct(product),
                                map),
                        error -> Log.e("DownloadService", "Failed to get size and time.", error));
            } else {

                startDownload(null, DownloadItem.fromProduct(product),
                        map);
            }
        }
    }

    public void enqueueMap(final BaseProduct product, final MapProduct... maps) {
        if (product.getLastModified() == null) {
            HttpUtil.requestSizeAndTime(requestQueue, product,
                    response -> startDownload(product.getName(), DownloadItem.fromProduct(product), maps),
                    error -> Log.e("DownloadService", "Failed to get size and time.", error));
        } else {
            startDownload(product.getName(), DownloadItem.fromProduct(product), maps);
        }
    }

    public boolean isDownloading(URI uri) {
        synchronized (downloadStore) {
            DownloadItem item = downloadStore.findByUrl(uri);
            return item != null;
        }
    }

    /**
     * Only a non-negative id returned by removeDownload causes the system download to be cancelled
     * and removed.
     */
    public void cancelMapDownload(BaseProduct map, MapProduct... related) {
        synchronized (downloadStore) {
            long id = downloadStore.removeDownload(map.getUri(), related);
            if (id >= 0) {
                downloadManager.remove(id);
            }
        }
    }
}
