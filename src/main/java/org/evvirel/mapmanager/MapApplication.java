/*
 * Process-wide setup done when the app starts, in this order: optional crash reporting, the map
 * graphics factory, the update-check schedule, notification channels on Android 8.0 and later,
 * then the mobile ads library. onTerminate releases the map graphics resource cache.
 */
package org.evvirel.mapmanager;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import org.evvirel.mapmanager.service.UpdateCheckService;

public class MapApplication extends Application {
    /**
     * Creates the status and update channels with default importance, public lock-screen
     * visibility and vibration off. It is called only behind the API-level check in onCreate.
     */
    @TargetApi(26)
    private void createNotificationChannels() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        CharSequence name = getString(R.string.notification_status_name);
        NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.notification_status_id), name, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel);

        CharSequence updateName = getString(R.string.notification_update_name);
        NotificationChannel updateChannel = new NotificationChannel(getString(R.string.notification_update_id), updateName, NotificationManager.IMPORTANCE_DEFAULT);
        updateChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        updateChannel.enableVibration(false);
        notificationManager.createNotificationChannel(updateChannel);
    }

    /**
     * Starts the crash reporter with the given context unless it is already running, so repeated
     * calls have no effect.
     */
    public static void initCrashReporting(Context c) {
        if (!io.fabric.sdk.android.Fabric.isInitialized()) {
            io.fabric.sdk.android.Fabric.with(c, new com.crashlytics.android.Crashlytics());
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Reporting starts only when the user preference allows it.
        if (MapPreferences.isCrashReportEnabled(this)) {
            initCrashReporting(this);
        }
        org.mapsforge.map.android.graphics.AndroidGraphicFactory.createInstance(this);
        // Runs on every process start as well as from BootReceiver.
        UpdateCheckService.refreshSchedule(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }
        com.google.android.gms.ads.MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        org.mapsforge.map.android.graphics.AndroidGraphicFactory.clearResourceMemoryCache();
    }
}
