package org.evvirel.mapmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;

import org.evvirel.mapmanager.app.SettingsActivity;
import org.evvirel.mapmanager.database.MapInfo;
import org.evvirel.mapmanager.database.OfflineMapDao;
import org.evvirel.mapmanager.service.MapInstallService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records an installed map the way MapInstaller does: files under its folder, assets, path. */
    private File install(String id) throws Exception {
        MapProduct map = MapRepository.getInstance(app).getMapById(id);
        map.setLastModified(new Date(1_600_000_000_000L));
        File dir = MapPreferences.getMapFile(app, map);
        dir.mkdirs();
        Files.write(new File(dir, id + ".map").toPath(), new byte[] {1, 2, 3});
        OfflineMapDao db = new OfflineMapDao(app);
        db.registerAssets(db.createMap(map), dir);
        db.setMapPath(map, dir);
        db.close();
        return dir;
    }

    private static DialogFragment dialog(FragmentActivity activity, Class<?> type) {
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add((String) list.getItemAtPosition(i));
        }
        return items;
    }

    private static void open(ListView list, String name) {
        list.performItemClick(null, items(list).indexOf(name), 0);
    }

    @Test
    public void choosingAMapFolderMovesInstalledMaps() throws Exception {
        File oldDir = install("bavaria");
        File newRoot = new File(Environment.getExternalStorageDirectory(), "mymaps");
        newRoot.mkdirs();

        Activity main = AppStartTest.launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        FragmentActivity settings = (FragmentActivity) Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        // With maps installed, the screen first tells that changing folders moves data.
        DialogFragment prompt = dialog(settings, org.evvirel.mapmanager.dialog.PromptDialogFragment.class);
        assertNotNull(prompt);
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        Preference row = fragment.findPreference(app.getString(R.string.pref_map_file_dir));
        assertEquals("/oruxmaps/mapfiles", row.getSummary().toString());
        List<Boolean> enabledOnBroadcast = new ArrayList<>();
        BroadcastReceiver watcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                enabledOnBroadcast.add(row.isEnabled());
            }
        };
        IntentFilter filter = new IntentFilter("org.evvirel.mapmanager.BROADCAST_MAP_FILE_MIGRATING");
        filter.addAction("org.evvirel.mapmanager.BROADCAST_MAP_FILE_MIGRATED");
        LocalBroadcastManager.getInstance(app).registerReceiver(watcher, filter);

        row.performClick();
        DialogFragment chooser = dialog(settings, org.evvirel.mapmanager.dialog.FileChooserDialogFragment.class);
        ListView list = chooser.getDialog().findViewById(R.id.list);
        open(list, "..");
        open(list, "..");
        open(list, "mymaps");
        ((AlertDialog) chooser.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent migration = shadowOf(app).getNextStartedService();
        assertEquals("org.evvirel.mapmanager.MIGRATE", migration.getAction());
        Robolectric.buildService(MapInstallService.class, migration).create().startCommand(0, 1);
        for (int i = 0; i < 100 && enabledOnBroadcast.size() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        File newDir = new File(newRoot, oldDir.getName());
        assertTrue(new File(newDir, "bavaria.map").isFile());
        assertFalse(oldDir.exists());
        OfflineMapDao db = new OfflineMapDao(app);
        MapInfo info = db.findMap("bavaria");
        db.close();
        assertEquals(newDir.getAbsolutePath(), info.getPath());
        assertEquals("[false, true]", enabledOnBroadcast.toString());
        assertTrue(row.isEnabled());
        assertEquals("/mymaps", row.getSummary().toString());
    }
}
