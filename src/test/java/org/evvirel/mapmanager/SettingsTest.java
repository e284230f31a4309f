/*
 * Drives SettingsActivity under Robolectric and checks three behaviours: the prompt about the data
 * folder, the folder chooser that moves installed maps through MapInstallService, and the engine
 * switch that offers to move data to OruxMaps or Locus folders. Most steps have the same shape:
 * click a row or set a value, idle the main looper, then read the dialog fragment that was added
 * under its class's simple name. migrations() reads the service intents the screen started and
 * removes them from the queue, so each call sees only the moves started since the previous call.
 * MapPreferences is the shared state that the screen writes and the assertions read back.
 */
package org.evvirel.mapmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.evvirel.mapmanager.app.SettingsActivity;
import org.evvirel.mapmanager.database.OfflineMapDao;
import org.evvirel.mapmanager.dialog.FileChooserDialogFragment;
import org.evvirel.mapmanager.dialog.PromptDialogFragment;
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
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Robolectric's application, shared by the helpers for strings, preferences, broadcasts and
     * the shadow package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records an installed map the way MapInstaller does: files under its folder, assets, path. */
    private File install(String id) throws Exception {
        // The file returned for the map is its "<id>.map" with three zero bytes, and getParentFile
        // turns it into the map's own folder, which the move test later expects to find under the
        // new root.
        return MapPreviewTest.install(app, MapRepository.getInstance(app).getMapById(id), id + ".map", new byte[3]).getParentFile();
    }

    private static DialogFragment dialog(FragmentActivity activity, Class<?> type) {
        // Idles first so pending fragment transactions commit; without this a dialog just shown is
        // not yet findable. Gives null when no dialog of that type is up, which the tests rely on.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        // Reads the adapter's items in position order, as shown in the chooser.
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i));
        return items;
    }

    private static void open(ListView list, String name) {
        // The name must be listed, since its index in items(list) is the position that gets
        // clicked.
        list.performItemClick(null, items(list).indexOf(name), 0);
    }

    @Test
    public void choosingAMapFolderMovesInstalledMaps() throws Exception {
        File oldDir = install("bavaria");
        // The target root sits under external storage, where the chooser can navigate to it.
        File newRoot = new File(Environment.getExternalStorageDirectory(), "mymaps");
        newRoot.mkdirs();

        Activity main = AppStartTest.launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The settings screen is built from the intent the menu click started, so it gets whatever
        // extras the main screen puts there.
        FragmentActivity settings = (FragmentActivity) Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // With maps installed, the screen first tells that changing folders moves data.
        assertEquals(app.getString(R.string.data_folder_change_prompt), answer(settings, AlertDialog.BUTTON_POSITIVE));
        // Summaries show paths relative to external storage, so "<storage>/oruxmaps/mapfiles"
        // reads "/oruxmaps/mapfiles".
        Preference row = row(settings, R.string.pref_map_file_dir);
        assertEquals("/oruxmaps/mapfiles", row.getSummary().toString());
        List<Boolean> enabledOnBroadcast = new ArrayList<>();
        // Records whether the row is enabled at each migration broadcast, so the test can check it
        // is off during the move and on again afterwards.
        BroadcastReceiver watcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                enabledOnBroadcast.add(row.isEnabled());
            }
        };
        IntentFilter filter = new IntentFilter("org.evvirel.mapmanager.BROADCAST_MAP_FILE_MIGRATING");
        filter.addAction("org.evvirel.mapmanager.BROADCAST_MAP_FILE_MIGRATED");
        // Registered after the screen's receiver: sees the row as the screen left it.
        LocalBroadcastManager.getInstance(app).registerReceiver(watcher, filter);

        row.performClick();
        AlertDialog chooser = (AlertDialog) dialog(settings, FileChooserDialogFragment.class).getDialog();
        ListView list = chooser.findViewById(R.id.list);
        // Two steps up go from oruxmaps/mapfiles to the storage root, and the third step goes into
        // the new folder.
        open(list, "..");
        open(list, "..");
        open(list, "mymaps");
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the chooser deliver its result, so the screen records the service start before the
        // intent is read.
        ShadowLooper.idleMainLooper();

        Intent migration = shadowOf(app).getNextStartedService();
        assertEquals("org.evvirel.mapmanager.MIGRATE", migration.getAction());
        // Robolectric only records startService, so the test builds the service by hand from that
        // intent and runs it with flags 0 and start id 1.
        Robolectric.buildService(MapInstallService.class, migration).create().startCommand(0, 1);
        // Waits up to 100 × 50 ms = 5 s for both broadcasts, idling the main looper each round so
        // local broadcasts posted from the service reach the receivers.
        for (int i = 0; i < 100 && enabledOnBroadcast.size() < 2; i++) { // runs on the service's thread
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        File newDir = new File(newRoot, oldDir.getName()); // the map's own folder, moved
        assertTrue(new File(newDir, "bavaria.map").isFile());
        // A move, not a copy: the old map folder is gone.
        assertFalse(oldDir.exists());
        OfflineMapDao db = new OfflineMapDao(app);
        // The database row now points at the moved folder, so later lookups find the map.
        assertEquals(newDir.getAbsolutePath(), db.findMap("bavaria").getPath());
        db.close();
        // Disabled on the "migrating" broadcast and enabled again on "migrated", in that order.
        assertEquals("[false, true]", enabledOnBroadcast.toString());
        assertEquals("/mymaps", row.getSummary().toString());
    }

    private void installPackage(String name) {
        // Registers a fake installed package with the shadow package manager so code that queries
        // installed apps finds it by name.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "4.0";
        info.versionCode = 1000;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Preference row(FragmentActivity activity, int key) {
        // Looks the preference up by its key string in the fragment in R.id.container; gives null
        // when the screen left that row out.
        return ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.container))
                .findPreference(app.getString(key));
    }

    /** The message of the prompt on screen; answers it with the given button. */
    private static String answer(FragmentActivity activity, int button) {
        AlertDialog dialog = (AlertDialog) dialog(activity, PromptDialogFragment.class).getDialog();
        // The message is read before the click, because clicking a button dismisses the dialog.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        // Idles so the work the button starts, such as migrations or preference writes, has run
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
        return message;
    }

    /** The migrations started since the last call: type old => new. */
    private List<String> migrations() {
        List<String> list = new ArrayList<>();
        String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
        // getNextStartedService removes each intent it returns, so the loop empties the queue
        // until null.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Strips the external storage path, giving entries such as "MAP_FILE
            // /oruxmaps/mapfiles => /Locus/mapsVector".
            list.add(i.getSerializableExtra("type") + " " + i.getStringExtra("oldPath").replace(ext, "")
                    + " => " + i.getStringExtra("newPath").replace(ext, ""));
        }
        return list;
    }

    @Test
    public void promptsAndSwitches() throws Exception {
        // With the Locus package present, Locus Map appears as a second engine entry.
        installPackage("menion.android.locus");
        install("bavaria");
        FragmentActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Data prompt, never to be shown again.
        AlertDialog prompt = (AlertDialog) dialog(activity, PromptDialogFragment.class).getDialog();
        ((CheckBox) prompt.findViewById(R.id.checkbox)).setChecked(true);
        assertEquals(app.getString(R.string.data_folder_change_prompt), answer(activity, AlertDialog.BUTTON_POSITIVE));

        ListPreference engine = (ListPreference) row(activity, R.string.pref_map_engine);
        assertEquals("[OruxMaps, Locus Map]", Arrays.toString(engine.getEntries()));
        // Locus alone: no map styles row, a Locus styles row.
        assertEquals(null, row(activity, R.string.pref_map_style_dir));
        assertEquals("/Locus/mapsVector/_themes", row(activity, R.string.pref_locus_style_dir).getSummary().toString());

        // Sets the value in code, not through the list dialog; the screen still reacts with the
        // switch prompt read next.
        engine.setValue("LOCUS");
        assertEquals("Locus Map", engine.getSummary().toString());
        assertEquals(app.getString(R.string.data_folder_switch_prompt_locus), answer(activity, AlertDialog.BUTTON_POSITIVE));
        // Yes starts exactly two moves, map files and hill shading, each from the OruxMaps folder
        // to the Locus one.
        assertEquals("[MAP_FILE /oruxmaps/mapfiles => /Locus/mapsVector, HILL_SHADING /oruxmaps/dem => /Locus/data/srtm]", migrations().toString());
        assertEquals("/Locus/data/srtm", row(activity, R.string.pref_hill_shading_dir).getSummary().toString());

        engine.setValue("ORUXMAPS");
        // With No, no move starts, yet the next switch back to Locus shows no prompt, so the
        // folders in use still count as Locus's.
        assertEquals("Use the OruxMaps folders for maps, map styles and hill shading? Installed files are moved there.",
                answer(activity, AlertDialog.BUTTON_NEGATIVE));
        assertEquals("[]", migrations().toString());
        engine.setValue("LOCUS"); // Locus's folders in use: nothing to offer
        assertEquals(null, dialog(activity, PromptDialogFragment.class));
        engine.setValue("ORUXMAPS");
        answer(activity, AlertDialog.BUTTON_POSITIVE);
        // Yes moves both folders back from Locus to OruxMaps.
        assertEquals("[MAP_FILE /Locus/mapsVector => /oruxmaps/mapfiles, HILL_SHADING /Locus/data/srtm => /oruxmaps/dem]", migrations().toString());
        engine.setValue("LOCUS");
        // No again; the OruxMaps folders from the previous Yes stay in use.
        answer(activity, AlertDialog.BUTTON_NEGATIVE);
        engine.setValue("ORUXMAPS"); // OruxMaps's folders in use
        assertEquals(null, dialog(activity, PromptDialogFragment.class));

        // The switches are the ones MapPreferences reads.
        for (int key : new int[] {R.string.pref_auto_install_map_style, R.string.pref_auto_install_hill_shading,
                R.string.pref_map_preview_hill_shading, R.string.pref_check_update, R.string.pref_check_update_sound,
                R.string.crash_report_pref}) {
            // Clicking a switch row toggles it once; the array below is the state after one toggle
            // of each.
            row(activity, key).performClick();
        }
        // The sound switch depends on the update check, now off.
        assertEquals("[false, true, true, false, false, true]", Arrays.toString(new boolean[] {
                MapPreferences.isAutoInstallMapStyle(app), MapPreferences.isAutoInstallHillShading(app),
                MapPreferences.isPreviewHillShading(app), MapPreferences.isCheckUpdate(app),
                MapPreferences.isCheckUpdateSound(app), MapPreferences.isCrashReportEnabled(app)}));
        // Reopened: the data prompt stays away.
        assertEquals(null, dialog(Robolectric.buildActivity(SettingsActivity.class).setup().get(), PromptDialogFragment.class));
    }

    @Test
    public void fileChooserListsReadableVisibleFoldersOnly() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "a");
        // The folder holds a visible subfolder, a hidden one and a file, so the listing must show
        // only "b".
        new File(dir, "b").mkdirs();
        new File(dir, ".hidden").mkdirs();
        Files.write(new File(dir, "x.map").toPath(), new byte[1]);
        // The hill shading folder is set directly, so the row and the chooser start from "/a".
        MapPreferences.setHillShadingDir(app, dir);
        FragmentActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference row = row(activity, R.string.pref_hill_shading_dir);
        assertEquals("/a", row.getSummary().toString());
        // No map app installed: the preset engine alone, no Locus styles row.
        assertEquals("[OruxMaps]", Arrays.toString(((ListPreference) row(activity, R.string.pref_map_engine)).getEntries()));
        assertEquals(null, row(activity, R.string.pref_locus_style_dir));

        row.performClick();
        AlertDialog chooser = (AlertDialog) dialog(activity, FileChooserDialogFragment.class).getDialog();
        ListView list = chooser.findViewById(R.id.list);
        // Folders only, no hidden ones, ".." below the root only.
        assertEquals("[.., b]", items(list).toString());
        // Going up from /a reaches the storage root, shown as "/", where ".." is no longer
        // offered.
        open(list, "..");
        assertEquals("/", ((TextView) chooser.findViewById(R.id.breadcrumb)).getText().toString());
        assertFalse(items(list).contains(".."));
        assertTrue(items(list).contains("a"));
        // Cancel returns nothing: the folder stays, nothing moves.
        chooser.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idles so any result from the cancelled chooser would have been handled before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertEquals(dir, MapPreferences.getHillShadingDir(app));
        assertEquals("[]", migrations().toString());

        row.performClick();
        chooser = (AlertDialog) dialog(activity, FileChooserDialogFragment.class).getDialog();
        open(chooser.findViewById(R.id.list), "b");
        // Choose takes the folder now on display, /a/b.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(new File(dir, "b"), MapPreferences.getHillShadingDir(app));
        // One move of hill shading data from the old folder to the chosen one.
        assertEquals("[HILL_SHADING /a => /a/b]", migrations().toString());
        assertEquals("/a/b", row.getSummary().toString());

        // A folder not made yet: the listing starts at the root, and Choose returns the root.
        MapPreferences.setHillShadingDir(app, new File(dir, "c"));
        row.performClick();
        chooser = (AlertDialog) dialog(activity, FileChooserDialogFragment.class).getDialog();
        // "c" does not exist, so the listing opens at the storage root.
        assertEquals("/", ((TextView) chooser.findViewById(R.id.breadcrumb)).getText().toString());
        assertTrue(items(chooser.findViewById(R.id.list)).contains("a"));
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Choose with nothing opened returns the root itself as the new folder.
        assertEquals(Environment.getExternalStorageDirectory(), MapPreferences.getHillShadingDir(app));
    }
}
