/*
 * Checks once a day whether newer versions of the installed maps are available and offers to
 * download them. enableUpdateCheck enables the service component and sets an inexact daily alarm
 * that starts the service with the check action. onHandleIntent then compares each catalogued
 * map's freshly fetched size and time with the cached HTTP values and the installed time, and
 * posts one notification listing the candidates. That notification's action broadcasts the list to
 * the nested Receiver, which queues each map through a DownloadService. refreshSchedule chooses
 * between enabling and disabling from the user's preference.
 */
package org.evvirel.mapmanager.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.evvirel.mapmanager.BaseProduct;
import org.evvirel.mapmanager.MapPreferences;
import org.evvirel.mapmanager.MapRepository;
import org.evvirel.mapmanager.R;
import org.evvirel.mapmanager.app.MapManagerActivity;
import org.evvirel.mapmanager.database.HttpCacheDatabase;
import org.evvirel.mapmanager.database.HttpCacheEntry;
import org.evvirel.mapmanager.database.MapInfo;
import org.evvirel.mapmanager.database.OfflineMapDao;
import org.evvirel.mapmanager.util.HttpUtil;

public class UpdateCheckService extends IntentService {
    public UpdateCheckService() {
        super("UpdateChecker");
    }

    /**
     * Handles the notification's update-all action by enqueuing every product carried in the
     * updates extra.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("org.evvirel.mapmanager.UPDATE_ALL".equals(intent.getAction())) {
                ArrayList<BaseProduct> updates = intent.getParcelableArrayListExtra("updates");
                DownloadService downloadService = new DownloadService(context);
                try {
                    Log.d("UpdateChecker", "Updating " + updates.size() + " maps.");
                    for (BaseProduct map : updates) {
                        Log.d("UpdateChecker", "Updating " + map.getId());
                        downloadService.enqueueMap(map);
                    }
                } finally {
                    // The DownloadService is torn down with cancelAll after the loop, which also
                    // closes its download database.
                    downloadService.cancelAll();
                }
            }
        }
    }

    private Notification buildUpdateNotification(ArrayList<BaseProduct> updates) {
        // The package makes the broadcast explicit, so the manifest Receiver gets it on API 26+.
        Intent updateIntent = new Intent("org.evvirel.mapmanager.UPDATE_ALL").setPackage(getPackageName());
        updateIntent.putParcelableArrayListExtra("updates", updates);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code, so a newer update list takes the place of an older one. FLAG_IMMUTABLE
        // stops other apps from filling in the intent.
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(this, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent mainIntent = new Intent(this, MapManagerActivity.class);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);

        // setWhen(0L) gives the notification a fixed time, and auto cancel dismisses it when it is
        // tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_update_id))
                .setSmallIcon(R.drawable.ic_map_white_48dp)
                .setContentIntent(mainPendingIntent)
                .setContentTitle(getString(R.string.map_update_title))
                .setContentText(getString(R.string.map_update_message, updates.size()))
                .addAction(R.drawable.ic_update_black_36dp, getString(R.string.map_update_all), updatePendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0L)
                .setAutoCancel(true);
        if (MapPreferences.isCheckUpdateSound(this)) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        return builder.build();
    }

    public static void refreshSchedule(Context context) {
        if (MapPreferences.isCheckUpdate(context)) {
            enableUpdateCheck(context);
        } else {
            disableUpdateCheck(context);
        }
    }

    /**
     * The start time is today at the preferred hour and minute, keeping the current seconds. If
     * that moment has already passed, the alarm fires at once and then about daily. For example,
     * at 15:00 with a preferred 03:30, the first check runs almost immediately.
     */
    public static void enableUpdateCheck(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm == null) {
            return;
        }
        Log.d("UpdateChecker", "Enabling update check");
        ComponentName component = new ComponentName(context, UpdateCheckService.class);
        context.getPackageManager().setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(System.currentTimeMillis());
        time.set(Calendar.HOUR_OF_DAY, MapPreferences.getCheckUpdateHour(context));
        time.set(Calendar.MINUTE, MapPreferences.getCheckUpdateMinute(context));

        PendingIntent pendingIntent = getCheckPendingIntent(context);
        // Cancelling first clears an alarm set for an earlier time before the new one is set.
        alarm.cancel(pendingIntent);
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static void disableUpdateCheck(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm == null) {
            return;
        }
        Log.d("UpdateChecker", "Disabling update check");
        // Disabling the component stops the service from being started at all, and the alarm is
        // cancelled as well.
        ComponentName component = new ComponentName(context, UpdateCheckService.class);
        context.getPackageManager().setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        alarm.cancel(getCheckPendingIntent(context));
    }

    /**
     * Request code 0 and the same action yield an equal PendingIntent each time. This lets cancel
     * in both enable and disable match the alarm that was set.
     */
    private static PendingIntent getCheckPendingIntent(Context context) {
        Intent intent = createCheckIntent(context);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent createCheckIntent(Context context) {
        Intent intent = new Intent(context, UpdateCheckService.class);
        intent.setAction("org.evvirel.mapmanager.CHECK_UPDATE");
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("org.evvirel.mapmanager.CHECK_UPDATE".equals(action)) {
            Log.d("UpdateChecker", "Check map updates...");
            HttpCacheDatabase httpCacheDatabase = new HttpCacheDatabase(this);
            try {
                OfflineMapDao offlineMapDao = new OfflineMapDao(this);
                try {
                    try {
                        RequestQueue requestQueue = Volley.newRequestQueue(this);
                        try {
                            MapRepository repository = new MapRepository(this);
                            ArrayList<BaseProduct> updates = new ArrayList<>();
                            List<MapInfo> list = offlineMapDao.getAll();
                            for (MapInfo info : list) {
                                BaseProduct map = repository.getMapById(info.getId());
                                if (map == null) {
                                    continue;
                                }
                                Log.d("UpdateChecker", "Check map update: " + map.getId());
                                // Blocks until the size and time request finishes, which is
                                // allowed on the IntentService worker thread.
                                HttpUtil.fetchSizeAndTimeSync(requestQueue, map);
                                HttpCacheEntry entry = httpCacheDatabase.get(map.getUri().toString(), false);
                                // Maps with no cached HTTP entry for their URL are skipped.
                                if (entry == null) {
                                    continue;
                                }
                                // A map counts as an update only when the cache and the product
                                // disagree on time or size, and the product's time is newer than
                                // the install time stored in the catalog. For example, a product
                                // time of 2000 ms against a stored 1500 ms is listed, while 1000
                                // ms against 1500 ms is not.
                                if (entry.getTime().getTime() != map.getLastModified().getTime() ||
                                        entry.getSize() != map.getSize()) {
                                    if (map.getLastModified().getTime() > info.getTime()) {
                                        updates.add(map);
                                    }
                                }
                            }
                            // A single notification with the fixed id 10101 is posted, so a later
                            // check replaces the earlier one instead of adding another.
                            if (updates.size() > 0) {
                                Log.d("UpdateChecker", updates.size() + " map updates available.");
                                NotificationManagerCompat.from(this)
                                        .notify(10101, buildUpdateNotification(updates));
                            }
                        } finally {
                            requestQueue.stop();
                        }
                    } catch (Exception e) {
                        Log.e("UpdateChecker", "Failed to check updates.", e);
                    }
                } finally {
                    offlineMapDao.close();
                }
            } finally {
                httpCacheDatabase.close();
            }
        }
    }
}
