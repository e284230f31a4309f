/*
 * Offers to install or upgrade OruxMaps and downloads the release the user accepts. onCreate calls
 * promptIfNeeded, which starts an asynchronous version check, and a release whose URL is not yet
 * in the download database gets a prompt with request code 1000. A positive answer goes to
 * checkStoragePermission, which either requests storage permission with code 1001 or downloads
 * latestRelease; the permission answer checks once more without asking again. The database is
 * opened in onAttach and closed in onDestroy.
 */
package org.evvirel.mapmanager.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.evvirel.mapmanager.MapPreferences;
import org.evvirel.mapmanager.MapSource;
import org.evvirel.mapmanager.R;
import org.evvirel.mapmanager.database.DownloadDatabase;
import org.evvirel.mapmanager.dialog.PromptDialogFragment;
import org.evvirel.mapmanager.util.OruxMapsUtil;

public abstract class OruxMapsFragment extends CountryAwareFragment {
    private DownloadDatabase versionStore;
    /**
     * Set by showUpgradePrompt and read by checkStoragePermission, so a download needs a prompt to
     * have been shown first in this instance.
     */
    private OruxMapsUtil.OruxMapsUpdate latestRelease;

    private void checkStoragePermission(boolean request) {
        Context context = getContext();
        // Null once the fragment is detached; nothing is requested or downloaded then.
        if (context == null)
            return;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Only ask for the permission when requested, not after the user's answer
            if (request) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            }
        } else {
            String destFileName = getString(R.string.oruxmaps_version, latestRelease.getLatestVersion());
            downloadService.downloadFile(destFileName, latestRelease);
        }
    }

    private void showUpgradePrompt(OruxMapsUtil.OruxMapsUpdate release) {
        latestRelease = release;
        String message;
        if (release.getInstalledVersion() == null)
            message = getString(R.string.oruxmaps_install_prompt, release.getLatestVersion());
        else
            message = getString(R.string.oruxmaps_upgrade_prompt, release.getInstalledVersion(), release.getLatestVersion());
        PromptDialogFragment.newBuilder(getActivity()).setMessage(message)
                .setNeverShowOption(getString(R.string.oruxmaps_install_prompt_never_show) + "_" + release.getLatestVersion(),
                        R.layout.dialog_promot_checkbox,
                        R.id.checkbox,
                        R.string.oruxmaps_install_prompt_never_show_text).setTargetFragment(1000, this)
                .setPositiveButton(R.string.yes, Activity.RESULT_OK).setNegativeButton(R.string.no, Activity.RESULT_CANCELED)
                .show();
    }

    private void fetchLatestVersion(Context context) {
        OruxMapsUtil.checkLatestVersion(context, requestQueue,
                response -> {
                    if (response == null)
                        return;
                    // Prompt only for a release whose file URL is not stored yet
                    if (versionStore.findByUrl(response.getUri()) == null) {
                        showUpgradePrompt(response);
                    }
                },
                error -> {
                    // Errors are only logged; no prompt follows.
                    Log.e("OruxMaps", "Failed to get latest version.", error);
                });
    }

    @Override
    public void onActivityResult(int req, int result, Intent data) {
        if (req == 1000) {
            if (result == Activity.RESULT_OK) {
                checkStoragePermission(true);
            }
        } else {
            super.onActivityResult(req, result, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] permission, int[] grantResult) {
        // Rechecks the actual permission with request set to false, so a denial ends the flow
        // instead of asking again; grantResult is not read.
        if (req == 1001)
            checkStoragePermission(false);
        else
            super.onRequestPermissionsResult(req, permission, grantResult);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach precedes onCreate, so the database is open before the version check's callback
        // uses it.
        versionStore = new DownloadDatabase(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        promptIfNeeded(context);
    }

    protected void promptIfNeeded(Context context) {
        // Both clauses need the donate app to be absent; together they fetch when OruxMaps is the
        // map engine or is already installed. For example, engine ORUXMAPS and not installed
        // fetches, while another engine and not installed does not.
        if ((MapPreferences.getMapEngine(context) == MapSource.ORUXMAPS && !OruxMapsUtil.isOruxMapsInstalled(context) && !OruxMapsUtil.isDonateAppInstalled(context))
                || (OruxMapsUtil.isOruxMapsInstalled(context) && !OruxMapsUtil.isDonateAppInstalled(context))) {
            fetchLatestVersion(context);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        versionStore.close();
    }
}
