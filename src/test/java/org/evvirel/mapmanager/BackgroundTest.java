/*
 * Checks the app's background behaviour under Robolectric: the daily update-check alarm and the
 * boot receiver, the update check against served files and its notification, database upgrades
 * from old schemas, the OruxMaps update offer through to the installer intent, and the map-app
 * menu item. Services are started by hand with the intent that the app scheduled or started.
 * waitFor polls the main looper while their worker threads run. The private helpers build the
 * fixtures: fake installed packages, old database files, and the DownloadManager request stored
 * for a URL.
 */
package org.evvirel.mapmanager;

import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.Menu;
import android.widget.TextView;

import org.evvirel.mapmanager.app.MapManagerActivity;
import org.evvirel.mapmanager.database.*;
import org.evvirel.mapmanager.service.*;
import org.evvirel.mapmanager.util.LocusUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.*;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** The background work: update-check schedule and check, database upgrade, OruxMaps and Locus. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName checker = new ComponentName(app, UpdateCheckService.class);

    /**
     * Polls every 20 ms until done holds or millis pass, idling the main looper before each check.
     * It returns false instead of failing, so a test can also assert that something never appears,
     * as with the first OruxMaps prompt.
     */
    private static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** Starts an IntentService as the system does; its worker thread runs the intent. */
    private void runService(Class<? extends Service> type, Intent intent) throws InterruptedException {
        // startCommand(0, 1) passes no flags and start id 1. The IntentService handles the intent
        // on its worker thread and stops itself when done, and that stop is what the 10 s wait
        // checks for.
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf(), 10000));
    }

    private void install(String pkg, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // A launcher activity named pkg + ".Main" lets launch-intent lookups find the package. A
        // second call for the same package replaces its version, which
        // newerOruxMapsIsOfferedAndInstalled relies on when going from 7.4.0 to 7.3.0.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private static android.support.v7.app.AlertDialog prompt(String text) {
        // Returns the first showing dialog whose message view contains text, or null; dialogs
        // without a message view are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().contains(text))
                return (android.support.v7.app.AlertDialog) dialog;
        }
        return null;
    }

    private ShadowDownloadManager.ShadowRequest download(String url) {
        DownloadDatabase store = new DownloadDatabase(app);
        // Looks up the DownloadManager id that the app stored for the URL in DownloadDatabase,
        // then the shadowed request with that id.
        long id = store.getId(store.findByUrl(url));
        store.close();
        return shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id));
    }

    private void oldDatabase(String name, int version, String... sql) {
        // The databases folder may not exist yet in a fresh test app.
        app.getDatabasePath(name).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name), null);
        for (String statement : sql) old.execSQL(statement);
        // Writing the version directly makes the app's database classes find an old file and
        // upgrade from that version when they next open it.
        old.setVersion(version);
        old.close();
    }

    private void boot(boolean checkUpdate) {
        // commit() writes synchronously, so the boot receiver reads these values; 9:42 is asserted
        // as the alarm time below.
        MapPreferences.getPreferences(app).edit().putBoolean(app.getString(R.string.pref_check_update), checkUpdate)
                .putInt(app.getString(R.string.pref_check_update_hour), 9)
                .putInt(app.getString(R.string.pref_check_update_min), 42).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scheduleFollowsTheSetting() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size()); // the app's start, with the setting on by default
        boot(false);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Turning the setting off both cancels the alarm and disables the UpdateCheckService
        // component.
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(checker));
        boot(true);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(checker));
        // Turning it on again re-enables the component and schedules one repeating alarm: daily,
        // waking the device, at the stored hour and minute, and aimed at the update checker.
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(9, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(42, time.get(Calendar.MINUTE));
        assertEquals(checker, shadowOf(alarm.operation).getSavedIntent().getComponent());
    }

    @Test
    public void checkFindsNewerMapAndUpdatesAll() throws Exception {
        LocalHosts.start();
        MapRepository repository = new MapRepository(app);
        Date installed = new Date(1600000000000L);
        OfflineMapDao dao = new OfflineMapDao(app);
        HttpCacheDatabase cache = new HttpCacheDatabase(app);
        // First, a record of a map the catalog no longer has: the check goes on past it.
        LocusMap gone = new LocusMap("gone", repository.getMapById("austria").getProvider(), "Gone", "", null, false,
                java.net.URI.create("https://download.example/gone.zip"), false);
        gone.setLastModified(installed);
        dao.createMap(gone);
        for (String id : new String[]{"austria", "bavaria"}) {
            BaseProduct map = repository.getMapById(id);
            map.setLastModified(installed);
            dao.createMap(map);
            cache.put(map.getUri().toString(), installed, 10, null, null);
            // Austria is unchanged on the server; Bavaria has a newer, bigger file.
            boolean same = id.equals("austria");
            LocalHosts.serve(map.getUri().toString(), new byte[same ? 10 : 20], same ? installed : new Date(1700000000000L));
        }
        dao.close();
        cache.close();

        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0);
        // The service runs with the exact intent the alarm holds, as if the alarm had fired. The
        // record for "gone" must not stop it from reporting Bavaria.
        runService(UpdateCheckService.class, shadowOf(alarm.operation).getSavedIntent());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Updates are available for 1 maps.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Update all", notification.actions[0].title.toString());

        // A second check while the first notification is still posted: Austria is newer now too.
        String austria = "https://download.example/openalps/maps/austria.map", bavaria = "https://download.example/openalps/maps/bavaria.map";
        LocalHosts.serve(austria, new byte[20], new Date(1700000000000L));
        runService(UpdateCheckService.class, shadowOf(alarm.operation).getSavedIntent());
        notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Updates are available for 2 maps.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the Update all action's PendingIntent must start one DownloadManager request per
        // map, for Bavaria and Austria, under the URLs served here.
        notification.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(2, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        assertEquals(bavaria, download(bavaria).getUri().toString());
        assertEquals(austria, download(austria).getUri().toString());
    }

    @Test
    public void upgradeFromVersion3Or1FillsBlocksAndTypes() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "maps/liechtenstein");
        dir.mkdirs();
        // A map file with the given bounding box, written into the folder that updatePath below
        // records for the map.
        Files.write(new File(dir, "liechtenstein.map").toPath(), MapPreviewTest.mapFile(new BoundingBox(47.05, 9.47, 47.27, 9.64), null));
        MapPreferences.getHillShadingDir(app).mkdirs();
        // An empty tile is enough, since the upgrade is expected to record N47E009 for
        // liechtenstein from the file name.
        new File(MapPreferences.getHillShadingDir(app), "N47E009.hgt").createNewFile();
        for (int version : new int[]{3, 1}) {
            // Each pass starts from a new file, so the version 1 pass does not see what the
            // version 3 pass upgraded.
            app.deleteDatabase("map_database.db");
            // Version 3: no hill_shading table, no map type; version 1 has no path either.
            oldDatabase("map_database.db", version, "CREATE TABLE offline_map (id TEXT PRIMARY KEY NOT NULL, provider TEXT NOT NULL, time INTEGER"
                            + (version == 3 ? ", path TEXT" : "") + ", size INTEGER)",
                    "CREATE TABLE map_asset (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, map TEXT NOT NULL, path TEXT NOT NULL, size INTEGER)",
                    "INSERT INTO offline_map (id, provider, time, size) VALUES ('liechtenstein', 'openalps', 1, 100), ('openalps_hiking', 'openalps', 1, 5)",
                    "INSERT INTO map_asset (map, path, size) VALUES ('liechtenstein', '/liechtenstein.map', 100)");

            OfflineMapDao dao = new OfflineMapDao(app);
            // The detail screen records the folder of a map that has none.
            dao.updatePath(dao.findMap("liechtenstein"), dir);
            dao.close();
            // Opening OfflineMapDao on the old file made the app start DatabaseUpgradeService,
            // with the old version in the oldVersion extra; running that intent here finishes the
            // upgrade.
            Intent upgrade = shadowOf(app).getNextStartedService();
            assertEquals(version, upgrade.getIntExtra("oldVersion", 0));
            runService(DatabaseUpgradeService.class, upgrade);
            HillShadingDatabase blocks = new HillShadingDatabase(app);
            assertEquals("[N47E009]", blocks.getBlocks("liechtenstein").toString());
            blocks.close();
            dao = new OfflineMapDao(app);
            // After either upgrade, one map counts as type one and openalps_hiking is listed as
            // type two, although the old rows had no type column.
            assertEquals(1, dao.countTypeOneMaps());
            assertEquals("openalps_hiking", dao.listTypeTwoMaps().get(0).getId());
            dao.close();
        }

        // The download database of version 1 had no type, time or map table.
        oldDatabase("download.db", 1, "CREATE TABLE download (url TEXT PRIMARY KEY NOT NULL, id INTEGER UNIQUE, size INTEGER, path TEXT NOT NULL)");
        DownloadDatabase store = new DownloadDatabase(app);
        String url = "https://download.example/a.map";
        MapRepository repository = new MapRepository(app);
        // Opening DownloadDatabase on the version 1 file must upgrade it, so that an insert with a
        // type, a time and a map works and id 7 is found again by URL.
        store.insert(7, new DownloadItem(DownloadItem.Type.MAP, java.net.URI.create(url), 1, 2, dir), repository.getMapById("liechtenstein"));
        assertEquals(7, store.getId(store.findByUrl(url)));
        assertEquals(1, store.listMaps(repository, url).size());
    }

    @Test
    public void newerOruxMapsIsOfferedAndInstalled() throws Exception {
        LocalHosts.start();
        AppStartTest.deviceStorage();
        // The page served for the OruxMaps site links this APK and names version 7.4.0 in its
        // text; the installed version decides whether it is offered.
        String apk = "https://www.oruxmaps.com/downloads/oruxmaps7.4.0.apk";
        LocalHosts.serve("https://www.oruxmaps.com/cs/en/",
                ("<p><a href=\"" + apk + "\">Current version (7.4.0)</a></p>").getBytes(), new Date());
        LocalHosts.serve(apk, new byte[64], new Date(1700000000000L));
        install("com.orux.oruxmaps", "7.4.0");
        Robolectric.buildActivity(MapManagerActivity.class).setup();
        // With 7.4.0 installed, no prompt may appear within 2 s.
        assertFalse(waitFor(() -> prompt("OruxMaps") != null, 2000));

        install("com.orux.oruxmaps", "7.3.0");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION); // no other request is open
        Activity activity = Robolectric.buildActivity(MapManagerActivity.class).setup().get();
        // After the fake install is downgraded to 7.3.0, a new activity must show the offer within
        // 10 s.
        assertTrue(waitFor(() -> prompt("OruxMaps 7.4.0 is available (installed: 7.3.0)") != null, 10000));
        prompt("OruxMaps 7.4.0").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Accepting the prompt first asks for storage write permission. The test grants it and
        // delivers the result by hand, since no permission dialog is shown here.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();

        // The download's part: the file arrives and the system reports it.
        ShadowDownloadManager.ShadowRequest download = download(apk);
        // The DownloadManager shadow downloads nothing, so the test creates the destination file
        // and marks the request successful before broadcasting completion.
        new File(download.getDestination().getPath()).createNewFile();
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.getId()));
        ShadowLooper.idleMainLooper();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        // The installer receives a content URI under the app's authority naming the APK, not a
        // file path.
        assertEquals("content://org.evvirel.mapmanager/download/oruxmaps7.4.0.apk", installer.getData().toString());
    }

    @Test
    public void mapAppItemOpensTheInstalledApp() throws Exception {
        LocalHosts.start();
        Activity activity = Robolectric.buildActivity(MapManagerActivity.class).setup().get();
        Menu menu = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals("OruxMaps", menu.findItem(R.id.action_map_app).getTitle().toString());
        // The item is titled OruxMaps but stays hidden until an OruxMaps package is installed.
        assertFalse(menu.findItem(R.id.action_map_app).isVisible());
        // Without Locus its folders are the defaults.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Locus/mapsVector"), LocusUtil.getMapsDir(app));

        // The Donate package counts as an installed OruxMaps. The menu is rebuilt to pick it up,
        // and the click must start that package's launcher activity.
        install("com.orux.oruxmapsDonate", "7.4.0");
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(menu.findItem(R.id.action_map_app).isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_map_app));
        assertEquals("com.orux.oruxmapsDonate", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
}
