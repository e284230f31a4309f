/*
 * Gates and starts map downloads, and reports their progress while the fragment is started.
 * downloadMap checks the network, the free quota kept in the offline map database and, past the
 * quota, a verified pro purchase. Only then does requestDownload check the storage permission and
 * free space and enqueue the map. A missing permission parks the map in pendingMap until
 * onRequestPermissionsResult retries it. onAttach creates the repository and database access and
 * onDetach closes the database. Between onStart and onStop a timer, each second, has the handler
 * broadcast one progress intent per queued map job.
 */
package org.evvirel.mapmanager.app;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.evvirel.mapmanager.BaseProduct;
import org.evvirel.mapmanager.DownloadItem;
import org.evvirel.mapmanager.LocusMap;
import org.evvirel.mapmanager.MapPreferences;
import org.evvirel.mapmanager.MapProduct;
import org.evvirel.mapmanager.MapRepository;
import org.evvirel.mapmanager.R;
import org.evvirel.mapmanager.database.OfflineMapDao;
import org.evvirel.mapmanager.dialog.PromptDialogFragment;
import org.evvirel.mapmanager.util.FileUtil;
import org.evvirel.mapmanager.util.NetworkUtil;

public abstract class MapInstallFragment extends MapServiceFragment {
    private static final String TAG ="MapInstall";
    /**
     * Request codes that let onRequestPermissionsResult and onActivityResult tell their own
     * callbacks from ones they pass to the superclass.
     */
    private static final int REQUEST_PERMISSION_FOR_DOWNLOAD =3524;
    private static final int REQUEST_UPGRADE =3525;
    protected MapRepository mapRepository;
    protected OfflineMapDao downloadedMaps;
    protected Timer refreshTimer;
    /**
     * Bound to the looper of the thread that constructs the fragment; timer ticks post through it
     * so that broadcastDownloadProgress runs there and not on the Timer thread.
     */
    private Handler handler = new Handler();
    /**
     * Map waiting on the permission dialog; requestDownload sets it and onRequestPermissionsResult
     * reads it.
     */
    private BaseProduct pendingMap;

    /**
     * Last step before enqueueing. When requestIfNeeded is false, as on the retry after the
     * permission dialog, a still missing permission ends the call silently instead of asking
     * again. The size must be strictly below the free bytes: with 500 bytes free and a 500 byte
     * map, the alert shows.
     */
    private void requestDownload(Context context, final BaseProduct item, boolean requestIfNeeded) {
        if (ContextCompat.checkSelfPermission(context, permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (requestIfNeeded) {
                pendingMap = item;
                requestPermissions( new String[]{permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_FOR_DOWNLOAD);
            }
            return;
        }
        long freeSpace = FileUtil.getAvailableBytes();
        if(freeSpace <= item.getSize()){
            showAlert(getString(R.string.insufficient_storage, FileUtil.formatSize(freeSpace)));
            return;
        }
        downloadService.enqueueMap(item);
    }

    /**
     * For each queued map job, finds the product by the job URI and broadcasts its id with a
     * message filled from the job's progress value and total size.
     */
    private void broadcastDownloadProgress() {
        Map<DownloadItem, Long> queuedJobs = downloadService.getProgress(DownloadItem.Type.MAP);
        for(Map.Entry<DownloadItem, Long> entry : queuedJobs.entrySet()){
            DownloadItem item = entry.getKey();
            BaseProduct map = mapRepository.getMapByUrl(item.getUri());
            Intent intent = new Intent("org.evvirel.mapmanager.BROADCAST_MAP_DOWNLOADING");
            intent.putExtra("org.evvirel.mapmanager.EXTRA_MAP_ID", map.getId());
            String message = getString(R.string.downloading,
                    FileUtil.formatSize(entry.getValue()),
                    FileUtil.formatSize(item.getSize()));
            intent.putExtra("org.evvirel.mapmanager.EXTRA_MESSAGE", message);
            sendBroadcast(intent);
        }
    }

    private void showAlert(String message) {
        PromptDialogFragment.Builder builder = PromptDialogFragment.newBuilder(getActivity());
        builder.setMessage(message).setPositiveButton(R.string.ok, Activity.RESULT_OK).show();
    }

    private void showAlertResource(int message) {
        showAlert(getString(message));
    }

    /**
     * Only REQUEST_UPGRADE, set by the quota prompt in downloadMap, is handled here; RESULT_OK
     * from that prompt is rebroadcast as an upgrade request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_UPGRADE:
                if(resultCode == Activity.RESULT_OK) {
                    sendBroadcast(new Intent("org.evvirel.mapmanager.BROADCAST_UPGRADE_TO_PRO"));
                }
                break;
            default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * grantResults is not read: requestDownload checks the permission again and returns quietly if
     * it was denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_FOR_DOWNLOAD:
                Context context = getContext();
                if (context != null) {
                    requestDownload(context, pendingMap, false);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mapRepository = MapRepository.getInstance(context);
        downloadedMaps = new OfflineMapDao(context);
    }

    /**
     * Order of checks: network, then the free quota, then billing. Only a passed check reaches
     * requestDownload, which may still stop on permission or space.
     */
    protected void downloadMap(Context context, final BaseProduct map) {
        if(context == null){
            return;
        }
        int message;
        if(!NetworkUtil.isNetworkAvailable(context)){
            message = R.string.no_connection;
        } else {
            // Already downloaded, or still within the free quota
            if(downloadedMaps.findMap(map.getId()) != null
                    || (!(map instanceof MapProduct) || downloadedMaps.countTypeOneMaps() < 1)
                    && (!(map instanceof LocusMap) || downloadedMaps.countTypeTwoMaps() < 2)){
                // The condition reads as A || (B && C). With one type-one map stored, a MapProduct
                // not yet downloaded fails B and goes on to the purchase check. A LocusMap is let
                // through while fewer than two type-two maps are stored. A product of neither type
                // always passes.
                requestDownload(context, map, true);
                return;
            }
            if (isBillingReady()) {
                // Asynchronous: a verified pro purchase lets the download go on. Without one, the
                // quota prompt is shown. Its upgrade button is added only when hasPurchasable() is
                // true, and its result returns to onActivityResult as REQUEST_UPGRADE.
                billingManager.queryVerifiedPurchase(MapPreferences.getProSku(context), purchase -> {
                    if(purchase != null){
                        requestDownload(context, map, true);
                        return;
                    }
                    PromptDialogFragment.Builder builder = PromptDialogFragment.newBuilder(getActivity());
                    builder.setMessage(map instanceof MapProduct
                            ? R.string.free_version_map_quota
                            : R.string.free_version_style_quota);
                    builder.setNegativeButton(R.string.ok, Activity.RESULT_CANCELED);
                    if(hasPurchasable()){
                        builder.setPositiveButton(R.string.upgrade_to_pro, Activity.RESULT_OK).setTargetFragment(REQUEST_UPGRADE, this);
                    }
                    builder.show();
                }, throwable -> {
                    Log.e(TAG, "Failed to check purchase.", throwable);
                    showAlertResource(R.string.no_billing_service);
                });
                // The callbacks handle the result themselves, so the alert below must not show as
                // well.
                return;
            }
            message = R.string.no_billing_service;
        }
        showAlertResource(message);
    }

    protected void cancelMapDownload(final BaseProduct map){
        downloadService.cancelMapDownload(map);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        downloadedMaps.close();
    }

    @Override
    public void onStart(){
        super.onStart();
        // A new Timer each time, because a cancelled Timer cannot be scheduled again. It is paired
        // with the cancel in onStop().
        refreshTimer = new Timer();
        // The first tick comes after 1000 ms and the rest every 1000 ms until onStop cancels the
        // timer.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    broadcastDownloadProgress();
                });
            }
        }, 1000, 1000);
    }

    @Override
    public void onStop(){
        super.onStop();
        refreshTimer.cancel();
        // A tick already posted would run after onDetach has closed the download database.
        handler.removeCallbacksAndMessages(null);
    }
}
