/*
 * Settings screen for the map engine and the data folders. onCreatePreferences inflates
 * R.xml.settings, fills the engine list from the available engines, drops folder rows for apps
 * that are not installed, and wraps each remaining folder row in a DirectoryPreference holding its
 * key, current folder and two migration broadcast actions. A click opens a folder chooser whose
 * result returns to onActivityResult under request codes 1 to 4 and is saved through
 * MapPreferences. When a folder key changes, onSharedPreferenceChanged starts a migration and
 * refreshes the summary, while migrationReceiver disables the row during a migration. The
 * preference listener lives from onStart to onStop, the receiver from onResume to onPause.
 */
package org.evvirel.mapmanager.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.evvirel.mapmanager.MapPreferences;
import org.evvirel.mapmanager.MapSource;
import org.evvirel.mapmanager.R;
import org.evvirel.mapmanager.database.OfflineMapDao;
import org.evvirel.mapmanager.dialog.FileChooserDialogFragment;
import org.evvirel.mapmanager.dialog.PromptDialogFragment;
import org.evvirel.mapmanager.task.MapMigrater.MigrationType;
import org.evvirel.mapmanager.service.MapInstallService;
import org.evvirel.mapmanager.util.LocusUtil;
import org.evvirel.mapmanager.util.OruxMapsUtil;

public class MapDirectoryPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private MapSource mapEngine;
    /**
     * Opened in onAttach and closed in onDetach; onResume reads its map counts to decide whether
     * to warn about changing folders.
     */
    private OfflineMapDao downloadedMaps;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Ties one folder setting to its row: key matches preference changes, dir caches the folder
     * last applied, and the two action strings are the broadcasts that bracket a migration of that
     * folder type.
     */
    private class DirectoryPreference {
        private Context context;
        private MigrationType type;
        private File dir;
        private SharedPreferences prefs;
        private String key;
        private Preference preference;
        private String migratingAction;
        private String migratedAction;

        public DirectoryPreference(Context context, MigrationType type, SharedPreferences prefs, String key, Preference preference, String migratingAction, String migratedAction) {
            this.context = context;
            this.type = type;
            // Requires the fragment to be attached, because getDirectory reads through
            // getContext().
            this.dir = getDirectory(type);
            this.prefs = prefs;
            this.key = key;
            this.preference = preference;
            this.migratingAction = migratingAction;
            this.migratedAction = migratedAction;
        }

        boolean updateSummary(String key){
            // Returns true only for its own key, so callers scanning the list can stop at the
            // first match.
            if (key.equals(this.key)) {
                String path = dir.getAbsolutePath();
                // A path under the external storage root is shown relative to it, e.g.
                // /sdcard/maps with root /sdcard shows as /maps; any other path is shown in full.
                String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
                if (path.startsWith(sdCard)) {
                    path = path.substring(sdCard.length());
                }
                preference.setSummary(path);
                return true;
            }
            return false;
        }

        boolean onPathChanged(String key) {
            if (this.key.equals(key)) {
                // Reads the new folder from the preferences, falling back to the cached folder, so
                // a missing value counts as no change.
                File dest = new File(prefs.getString(this.key, dir.getAbsolutePath()));
                // Migration starts only on a real change, and the cached dir then moves to dest,
                // so a repeated notification with the same value starts nothing.
                if (!this.dir.equals(dest)) {
                    MapInstallService.startMigration(context, type, dir, dest);
                    this.dir = dest;
                }
                return true;
            }
            return false;
        }

        boolean onBroadcast(String action){
            // An exact action string passes endsWith. The migrating action disables the row, so no
            // other folder can be picked until the migrated action enables it again.
            if (migratingAction.endsWith(action)) {
                preference.setEnabled(false);
                return true;
            }else if (migratedAction.endsWith(action)) {
                preference.setEnabled(true);
                return true;
            }
            return false;
        }
    }

    /**
     * Filled in onCreatePreferences for the folder rows that stay on screen, in the order map
     * files, hill shading, map style, Locus style. The receiver, the summary update and the change
     * handler each scan it and stop at the first entry that claims the key or action.
     */
    private List<DirectoryPreference> directoryPreferences = new ArrayList<>();
    private BroadcastReceiver migrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Iterator<DirectoryPreference> iterator = directoryPreferences.iterator();
            while(iterator.hasNext()) {
                DirectoryPreference directoryPreference = iterator.next();
                if (directoryPreference.onBroadcast(action)) {
                    break;
                }
            }
        }
    };

    /**
     * Maps a migration type to the folder MapPreferences currently holds for it; returns null for
     * any type outside the four handled.
     */
    private File getDirectory(MigrationType type) {
        switch (type) {
            case MAP_FILE:
                return MapPreferences.getMapFileDir(getContext());
            case HILL_SHADING:
                return MapPreferences.getHillShadingDir(getContext());
            case MAP_STYLE:
                return MapPreferences.getMapStyleDir(getContext());
            case LOCUS_STYLE:
                return MapPreferences.getLocusStyleDir(getContext());
        }
        return null;
    }

    private void updatePreference(SharedPreferences prefs, Preference preference) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.pref_map_engine))) {
            // The engine value is stored as a MapSource name, which valueOf turns back into the
            // enum for the label.
            String currentEngine = prefs.getString(key, getString(R.string.pref_map_engine));
            preference.setSummary(MapPreferences.getEngineLabel(getContext(), MapSource.valueOf(currentEngine)));
            return;
        }
        // Any other key goes to the folder wrappers; a key with no wrapper leaves the summary
        // unchanged.
        Iterator<DirectoryPreference> iterator = directoryPreferences.iterator();
        while(iterator.hasNext()) {
            DirectoryPreference directoryPreference = iterator.next();
            if (directoryPreference.updateSummary(key)) {
                break;
            }
        }
    }

    /**
     * Walks the tree depth first, so rows nested inside categories get their summaries too.
     */
    private void updatePreferences(PreferenceGroup group, SharedPreferences prefs) {
        int count = group.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference preference = group.getPreference(i);
            if(preference instanceof PreferenceGroup) {
                updatePreferences((PreferenceGroup)preference, prefs);
            }else {
                updatePreference(prefs, preference);
            }
        }
    }

    /**
     * Removes the preference from this group, or else from the first nested group at any depth
     * that holds it.
     */
    private boolean removePreference(PreferenceGroup group, Preference preference) {
        if (group.removePreference(preference)) {
            return true;
        }
        int count = group.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference childPreference = group.getPreference(i);
            if (childPreference instanceof PreferenceGroup) {
                if (removePreference((PreferenceGroup)childPreference, preference)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only if the map file, hill shading and map style folders all equal the OruxMaps
     * defaults; the Locus style folder is not compared.
     */
    private boolean isDefaultDirectory(Context context) {
        return  OruxMapsUtil.getMapFilesDir().equals(MapPreferences.getMapFileDir(context)) &&
                OruxMapsUtil.getDemDir().equals(MapPreferences.getHillShadingDir(context)) &&
                OruxMapsUtil.getMapStylesDir().equals(MapPreferences.getMapStyleDir(context));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Settings", "Request code: " + requestCode + ", result code: " + resultCode);
        Context context = getContext();
        // Codes 1 to 4 come from the folder chooser clicks set up in onCreatePreferences and store
        // the chosen map file, hill shading, map style or Locus style folder. Code 5 comes from
        // the engine-switch prompt in onSharedPreferenceChanged. A cancelled result or a detached
        // fragment stores nothing.
        switch (requestCode) {
            case 1:
                if (context != null && resultCode == Activity.RESULT_OK) {
                    // The chosen folder arrives as the path of the result's data URI.
                    File dir = new File(data.getData().getPath());
                    MapPreferences.setMapFileDir(context, dir);
                }
                break;
            case 2:
                if (context != null && resultCode == Activity.RESULT_OK) {
                    File dir = new File(data.getData().getPath());
                    MapPreferences.setHillShadingDir(context, dir);
                }
                break;
            case 3:
                if (context != null && resultCode == Activity.RESULT_OK) {
                    File dir = new File(data.getData().getPath());
                    MapPreferences.setMapStyleDir(context, dir);
                }
                break;
            case 4:
                if (context != null && resultCode == Activity.RESULT_OK) {
                    File dir = new File(data.getData().getPath());
                    MapPreferences.setLocusStyleDir(context, dir);
                }
                break;
            case 5:
                if (context != null && resultCode == Activity.RESULT_OK) {
                    // A yes on the switch prompt resets the folders to the defaults of the engine
                    // now selected: Locus gets its maps, SRTM and themes folders, OruxMaps its
                    // map, DEM and style folders.
                    MapSource currentEngine = MapPreferences.getMapEngine(context);
                    switch (currentEngine) {
                        case LOCUS:
                            MapPreferences.setMapFileDir(context, LocusUtil.getMapsDir(context));
                            MapPreferences.setHillShadingDir(context, LocusUtil.getSrtmDir(context));
                            MapPreferences.setLocusStyleDir(context, LocusUtil.getThemesDir(context));
                            break;
                        case ORUXMAPS:
                            MapPreferences.setMapFileDir(context, OruxMapsUtil.getMapFilesDir());
                            MapPreferences.setHillShadingDir(context, OruxMapsUtil.getDemDir());
                            MapPreferences.setMapStyleDir(context, OruxMapsUtil.getMapStylesDir());
                        default:
                            break;
                    }
                }
                break;
            // Request codes this screen does not use go to the superclass.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Inject dependencies upon this fragment.
        super.onAttach(context);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // The DAO opened here is closed in onDetach.
        downloadedMaps = new OfflineMapDao(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // With no activity, nothing is inflated and no wrappers are added.
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        // With readAgain false, the XML defaults are written only if they have not been applied
        // before. This runs before inflation, so the summaries read real values.
        PreferenceManager.setDefaultValues(context, R.xml.settings, false);
        addPreferencesFromResource(R.xml.settings);
        PreferenceScreen root = getPreferenceScreen();
        SharedPreferences prefs = root.getSharedPreferences();

        Preference mapEnginePreference = root.findPreference(getString(R.string.pref_map_engine));
        if (mapEnginePreference != null) {
            ListPreference listPreference = (ListPreference)mapEnginePreference;
            List<MapSource> availableEngines = MapPreferences.getAvailableEngines(getContext());
            // With no engine available, the engine row is removed rather than shown empty.
            if (availableEngines.size() <= 0) {
                removePreference(root, mapEnginePreference);
            }else {
                // Entries show labels, while each entry value is the enum name, so the stored
                // string parses back with MapSource.valueOf.
                CharSequence[] entries = new CharSequence[availableEngines.size()];
                CharSequence[] entryValues = new CharSequence[availableEngines.size()];
                for (int i = 0; i < availableEngines.size(); ++i) {
                    entries[i] = MapPreferences.getEngineLabel(context, availableEngines.get(i));
                    entryValues[i] = availableEngines.get(i).name();
                }
                listPreference.setEntries(entries);
                listPreference.setEntryValues(entryValues);
            }
        }

        Preference mapFileDirPreference = root.findPreference(getString(R.string.pref_map_file_dir));
        if (mapFileDirPreference != null) {
            // Each folder row gets a wrapper plus a click handler that opens the chooser at the
            // current folder. The handler tags the chooser with the request code onActivityResult
            // uses for that folder, 1 for map files.
            directoryPreferences.add(new DirectoryPreference(getContext(), MigrationType.MAP_FILE,
                    prefs, getString(R.string.pref_map_file_dir), mapFileDirPreference,
                    "org.evvirel.mapmanager.BROADCAST_MAP_FILE_MIGRATING",
                    "org.evvirel.mapmanager.BROADCAST_MAP_FILE_MIGRATED"));
            mapFileDirPreference.setOnPreferenceClickListener(pref -> {
                FileChooserDialogFragment.show(getFragmentManager(), this, 1,
                        null, MapPreferences.getMapFileDir(getContext()), true, new String[0]);
                return true;
            });
        }

        Preference hillShadingPreference = root.findPreference(getString(R.string.pref_hill_shading_dir));
        if (hillShadingPreference != null) {
            directoryPreferences.add(new DirectoryPreference(getContext(), MigrationType.HILL_SHADING,
                    prefs, getString(R.string.pref_hill_shading_dir), hillShadingPreference,
                    "org.evvirel.mapmanager.BROADCAST_HILL_SHADING_MIGRATING",
                    "org.evvirel.mapmanager.BROADCAST_HILL_SHADING_MIGRATED"));
            hillShadingPreference.setOnPreferenceClickListener(pref -> {
                FileChooserDialogFragment.show(getFragmentManager(), this, 2,
                        null, MapPreferences.getHillShadingDir(getContext()), true, new String[0]);
                return true;
            });
        }

        Preference mapStyleDirPreference = root.findPreference(getString(R.string.pref_map_style_dir));
        if (mapStyleDirPreference != null) {
            // The map style row is dropped only when Locus is installed and OruxMaps is not;
            // otherwise it stays with a wrapper and request code 3.
            if (LocusUtil.isLocusInstalled(getContext()) && !OruxMapsUtil.isOruxMapsInstalled(getContext())) {
                removePreference(root, mapStyleDirPreference);
            }else {
                directoryPreferences.add(new DirectoryPreference(getContext(), MigrationType.MAP_STYLE,
                        prefs, getString(R.string.pref_map_style_dir), mapStyleDirPreference,
                        "org.evvirel.mapmanager.BROADCAST_MAP_STYLE_MIGRATING",
                        "org.evvirel.mapmanager.BROADCAST_MAP_STYLE_MIGRATED"));
                mapStyleDirPreference.setOnPreferenceClickListener(pref -> {
                    FileChooserDialogFragment.show(getFragmentManager(), this, 3,
                            null, MapPreferences.getMapStyleDir(getContext()), true, new String[0]);
                    return true;
                });
            }
        }

        Preference locusStylePreference = root.findPreference(getString(R.string.pref_locus_style_dir));
        if (locusStylePreference != null) {
            // The Locus style row stays only when Locus is installed.
            if (LocusUtil.isLocusInstalled(getContext())) {
                directoryPreferences.add(new DirectoryPreference(getContext(), MigrationType.LOCUS_STYLE,
                        prefs, getString(R.string.pref_locus_style_dir), locusStylePreference,
                        "org.evvirel.mapmanager.BROADCAST_LOCUS_STYLE_MIGRATING",
                        "org.evvirel.mapmanager.BROADCAST_LOCUS_STYLE_MIGRATED"));
                locusStylePreference.setOnPreferenceClickListener(pref -> {
                    FileChooserDialogFragment.show(getFragmentManager(), this, 4,
                            null, MapPreferences.getLocusStyleDir(getContext()), true, new String[0]);
                    return true;
                });
            }else {
                removePreference(root, locusStylePreference);
            }
        }
        // Summaries are filled last, after rows are removed and wrappers exist, since folder
        // summaries come from the wrappers.
        updatePreferences(root, prefs);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        downloadedMaps.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filter holds both actions of every wrapper, so only rows still on screen react to
        // migration broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        Iterator<DirectoryPreference> iterator = directoryPreferences.iterator();
        while(iterator.hasNext()) {
            DirectoryPreference directoryPreference = iterator.next();
            intentFilter.addAction(directoryPreference.migratingAction);
            intentFilter.addAction(directoryPreference.migratedAction);
        }
        localBroadcastManager.registerReceiver(migrationReceiver, intentFilter);

        mapEngine = MapPreferences.getMapEngine(getContext());
        // The folder-change warning appears when either map count is above zero, and it carries a
        // never-show checkbox.
        if (downloadedMaps.countTypeOneMaps() > 0 || downloadedMaps.countTypeTwoMaps() > 0) {
            PromptDialogFragment.newBuilder(getActivity())
                    .setMessage(R.string.data_folder_change_prompt)
                    .setPositiveButton(R.string.ok, Activity.RESULT_OK)
                    .setNeverShowOption(R.string.data_folder_change_prompt_never_show, R.layout.dialog_promot_checkbox, R.id.checkbox, R.string.never_show)
                    .show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        localBroadcastManager.unregisterReceiver(migrationReceiver);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes that arrive while the fragment is detached are ignored.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Wrappers run before the summary update because onPathChanged moves the cached folder to
        // the new value that updateSummary then prints.
        Iterator<DirectoryPreference> iterator = directoryPreferences.iterator();
        while(iterator.hasNext()) {
            DirectoryPreference directoryPreference = iterator.next();
            if (directoryPreference.onPathChanged(key)) {
                break;
            }
        }

        // A key with no row on screen gets no summary update.
        Preference preference = getPreferenceScreen().findPreference(key);
        if (preference != null) {
            updatePreference(sharedPreferences, preference);
        }

        if (key.equals(getString(R.string.pref_map_engine))) {
            PromptDialogFragment.Builder dialogBuilder = null;
            // Switching to Locus prompts only if storage is not configured, and switching to
            // OruxMaps only if the folders are not already its defaults; any other engine never
            // prompts.
            MapSource newEngine = MapPreferences.getMapEngine(activity);
            switch (newEngine) {
                case LOCUS:
                    if (!MapPreferences.isStorageConfigured(activity)) {
                        dialogBuilder = PromptDialogFragment.newBuilder(activity)
                                .setMessage(R.string.data_folder_switch_prompt_locus);
                    }
                    break;
                case ORUXMAPS:
                    if (!isDefaultDirectory(activity)) {
                        dialogBuilder = PromptDialogFragment.newBuilder(activity)
                                .setMessage(getString(R.string.data_folder_switch_prompt, MapPreferences.getCurrentEngineName(activity)));
                    }
                    break;
                default:
                    break;
            }
            if (dialogBuilder != null) {
                // The answer returns to onActivityResult under request code 5, where a yes resets
                // the folders.
                dialogBuilder.setTargetFragment(5, this)
                        .setPositiveButton(R.string.yes, Activity.RESULT_OK)
                        .setNegativeButton(R.string.no, Activity.RESULT_CANCELED)
                        .show();
            }
            mapEngine = MapPreferences.getMapEngine(activity);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is live only between onStart and onStop, so a change made while the screen
        // is stopped starts no migration here.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
