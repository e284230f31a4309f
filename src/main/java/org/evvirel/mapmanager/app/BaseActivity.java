/*
 * Gives activities lifecycle logging under the concrete subclass's name, a LocalBroadcastManager
 * set up in onCreate, and routing for results. Prompt dialog answers arrive in onResult: request
 * code 3 updates the crash report preference, and every other code goes through onActivityResult.
 * onActivityResult holds a result that arrives while the activity is not resumed and hands it to
 * onResultReceived from onPostResume, so subclasses handle results only in the resumed state.
 */
package org.evvirel.mapmanager.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import org.evvirel.mapmanager.R;
import org.evvirel.mapmanager.MapPreferences;
import org.evvirel.mapmanager.dialog.PromptDialogFragment;

public abstract class BaseActivity extends AppCompatActivity implements PromptDialogFragment.ResultListener {
    /**
     * Copy of one onActivityResult call, kept until onPostResume can deliver it.
     */
    private class PendingResult {
        int requestCode;
        int resultCode;
        Intent data;

        public PendingResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * getClass runs on the actual instance, so the tag is the subclass's name, not BaseActivity.
     */
    private String tag = getSimpleClassName();
    private boolean crashPromptShown = false;

    protected LocalBroadcastManager localBroadcastManager;
    /**
     * True only between onResume and onPause; decides whether a result is delivered at once or
     * held.
     */
    private boolean resumed = false;
    /**
     * Holds at most one result; a second result arriving before the activity resumes replaces the
     * first.
     */
    private PendingResult pendingResult;

    private String getSimpleClassName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onResult(int req, int result, Intent data) {
        // Request code 3 belongs to the crash report prompt
        if (req == 3) {
            // Only the positive answer changes the preference; a negative answer leaves it as it
            // was.
            if (result == Activity.RESULT_OK) {
                MapPreferences.enableCrashReport(this);
            }
        } else
            onActivityResult(req, result, data);
    }

    /**
     * Empty hook for subclasses; it is called only while resumed, either directly or from
     * onPostResume.
     */
    protected void onResultReceived(int req, int result, Intent data) {

    }

    protected void showCrashReportPrompt() {
        // The flag belongs to this activity instance, so a recreated activity starts at false and
        // may build the prompt again.
        if (crashPromptShown)
            return;

        PromptDialogFragment.newBuilder(this)
                .setRequestCode(3)
                .setMessage(R.string.crash_report_prompt_message)
                .setPositiveButton(R.string.yes, Activity.RESULT_OK)
                .setNegativeButton(R.string.no, Activity.RESULT_CANCELED)
                .setShowCondition(R.string.crash_report_pref, false)
                .setNeverShowOption(R.string.crash_report_prompt_disable, R.layout.dialog_promot_checkbox, R.id.checkbox, R.string.never_show)
                .setIcon(0)
                .show();
        crashPromptShown = true;
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        Log.d(tag, "On activity result: req=" + req + ", res=" + result + ", resumed: " + resumed);
        super.onActivityResult(req, result, data);
        // Results arriving while paused are delivered after resuming
        if (!resumed) {
            pendingResult = new PendingResult(req, result, data);
        } else
            onResultReceived(req, result, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "Creating...");
        super.onCreate(savedInstanceState);
        // Set before a subclass's onCreate continues after its super call, so the subclass can use
        // it there.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        Log.d(tag, "Destroying...");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(tag, "Pausing...");
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume follows onResume, so resumed is already true here.
        if (pendingResult != null) {
            try {
                onResultReceived(pendingResult.requestCode, pendingResult.resultCode, pendingResult.data);
            } finally {
                // Cleared even when the handler throws, so the same result is not delivered twice.
                pendingResult = null;
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d(tag, "Resuming...");
        super.onResume();
        resumed = true;
    }
}
