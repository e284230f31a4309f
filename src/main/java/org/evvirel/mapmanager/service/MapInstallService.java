/*
 * Runs map installs, hill shading installs and map folder migrations one intent at a time in a
 * background service built on WakeLockIntentService. Static start methods pack the file, product
 * and other arguments into an intent with an action string. processIntent unpacks them and runs
 * the matching installer or migrater. Install jobs run as a foreground service with a status
 * notification while they work, and the id of the map being installed is published in a static
 * field that other code can read.
 */
package org.evvirel.mapmanager.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import org.evvirel.mapmanager.BaseProduct;
import org.evvirel.mapmanager.MapPreferences;
import org.evvirel.mapmanager.MapProduct;
import org.evvirel.mapmanager.R;
import org.evvirel.mapmanager.task.HillShadingInstaller;
import org.evvirel.mapmanager.task.MapInstaller;
import org.evvirel.mapmanager.task.MapMigrater;

public class MapInstallService extends WakeLockIntentService {
    /**
     * Holds the id of the map being installed, or null when there is none. It is an
     * AtomicReference because other threads read it while the service thread sets it.
     */
    private static AtomicReference<String> installingMapId = new AtomicReference<>();

    public MapInstallService() {
        super("MapInstaller");
    }

    public static String getInstallingMapId() {
        return installingMapId.get();
    }

    public static void clearInstallingMapId() {
        installingMapId.set(null);
    }

    /**
     * From Android O on, the service must be started with startForegroundService, which in turn
     * requires processIntent to call startForeground soon after.
     */
    public static void startMapInstall(Context context, File file, BaseProduct map) {
        Intent intent = new Intent(context, MapInstallService.class);
        intent.setAction("org.evvirel.mapmanager.INSTALL_MAP");
        intent.putExtra("file", file);
        intent.putExtra("map", map);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void startHillShadingInstall(Context context, URI url, File file, Collection<MapProduct> maps) {
        Intent intent = new Intent(context, MapInstallService.class);
        intent.setAction("org.evvirel.mapmanager.INSTALL_HILL_SHADING");
        intent.putExtra("url", url);
        intent.putExtra("file", file);
        // The collection is copied into an ArrayList, which processIntent reads back with
        // getParcelableArrayListExtra.
        intent.putExtra("maps", new ArrayList<Parcelable>(maps));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Migration starts a plain service even on Android O and later, and its branch in
     * processIntent never calls startForeground. The paths travel as absolute path strings.
     */
    public static void startMigration(Context context, MapMigrater.MigrationType type, File oldPath, File newPath) {
        Intent intent = new Intent(context, MapInstallService.class);
        intent.setAction("org.evvirel.mapmanager.MIGRATE");
        intent.putExtra("type", type);
        intent.putExtra("oldPath", oldPath.getAbsolutePath());
        intent.putExtra("newPath", newPath.getAbsolutePath());
        context.startService(intent);
    }

    @Override
    protected void processIntent(Intent intent) {
        if ("org.evvirel.mapmanager.INSTALL_MAP".equals(intent.getAction())) {
            BaseProduct map = intent.getParcelableExtra("map");
            // The id is set before any install work and cleared in finally. getInstallingMapId
            // therefore reports the map only while this block runs, even if the installer throws.
            installingMapId.set(map.getId());
            try {
                File mapFile = (File) intent.getSerializableExtra("file");
                File installDir = MapPreferences.getMapFile(this, map);
                MapInstaller installer = new MapInstaller(this, map, mapFile, installDir);
                Notification notification = new NotificationCompat.Builder(this, getString(R.string.notification_status_id))
                        .setSmallIcon(R.drawable.ic_map_white_48dp)
                        .setContentTitle(getString(R.string.installing_map, map.getName()))
                        .build();
                // The notification id and its channel both use the notification_status_id
                // resource. stopForeground(true) in finally removes the notification even when the
                // install fails.
                startForeground(R.string.notification_status_id, notification);
                try {
                    installer.run();
                } finally {
                    stopForeground(true);
                }
            } finally {
                installingMapId.set(null);
            }
        } else if ("org.evvirel.mapmanager.INSTALL_HILL_SHADING".equals(intent.getAction())) {
            File file = (File) intent.getSerializableExtra("file");
            try {
                File shadingFileDir = MapPreferences.getHillShadingDir(this);
                URI url = (URI) intent.getSerializableExtra("url");
                ArrayList<MapProduct> maps = intent.getParcelableArrayListExtra("maps");
                HillShadingInstaller installer = new HillShadingInstaller(this, url, maps, file, shadingFileDir);
                Notification notification = new NotificationCompat.Builder(this, getString(R.string.notification_status_id))
                        .setSmallIcon(R.drawable.ic_map_white_48dp)
                        .setContentTitle(getString(R.string.installing_hill_shading))
                        .build();
                startForeground(R.string.notification_status_id, notification);
                try {
                    installer.run();
                } finally {
                    stopForeground(true);
                }
            } finally {
                // The downloaded shading file is deleted once installation ends, whether or not it
                // succeeded.
                file.delete();
            }
        } else if ("org.evvirel.mapmanager.MIGRATE".equals(intent.getAction())) {
            MapMigrater.MigrationType type = (MapMigrater.MigrationType) intent.getSerializableExtra("type");
            // Paths are rebuilt from the absolute path strings set in startMigration.
            File oldPath = new File(intent.getStringExtra("oldPath"));
            File newPath = new File(intent.getStringExtra("newPath"));
            MapMigrater migrater = new MapMigrater(this, type, oldPath, newPath);
            migrater.run();
        }
    }
}
