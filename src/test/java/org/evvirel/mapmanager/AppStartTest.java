/*
 * Starts the app under Robolectric and checks the first screen, printing the toolbar title, the
 * tabs, the spinner items and the list rows to standard output. launch finds the launcher activity
 * through the package manager rather than naming a class, so it follows the manifest. The static
 * helpers await, zip, deviceStorage and rows are package-visible, and BackgroundTest calls
 * deviceStorage. The test asserts that the third tab is selected and that some row starts with
 * Austria and OpenAlps.
 */
package org.evvirel.mapmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the app from its launcher, through the manifest and MapApplication, and prints what the
 * main screen shows. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Launches the launcher activity as the home screen would. */
    static Activity launch() throws Exception {
        LocalHosts.start();
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent names the activity class only as a string, so the class is loaded by
        // name and checked to be an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the create, start, post-create, resume and visible steps; idling afterwards
        // runs whatever those callbacks posted.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Waits up to 10 s for condition, running the main looper and moving its clock on meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 25 ms make up the 10 s. Moving the looper clock lets delayed posts fire,
        // and the real sleep lets background threads make progress. The final idle runs tasks
        // posted by the step that made the condition true.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        assertTrue("Timed out", condition.getAsBoolean());
        ShadowLooper.idleMainLooper();
    }

    /** A zip archive of the named entries, 100 bytes each. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The stream is closed before toByteArray, and closing writes the archive's central
        // directory; reading the bytes inside the try block would give an incomplete archive.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(new byte[100]);
            }
        }
        return zip.toByteArray();
    }

    /** Lays the public folders on the external storage, as on a device (Robolectric keeps them apart). */
    static void deviceStorage() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /** The rows of the map list: name | provider | status | button. */
    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        // A fixed 480 by 4000 measure and layout makes the RecyclerView create its rows without a
        // window; only rows that fit in those 4000 pixels are listed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.desc) + " | " + text(row, R.id.background) + " | "
                    + text(row, R.id.status) + " | " + text(row, R.id.action));
        }
        return rows;
    }

    private static String text(View row, int id) {
        View view = row.findViewById(id);
        // A missing, non-text or hidden view gives an empty cell, so a hidden action button leaves
        // the row ending in " | ".
        return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void launcherShowsTheCatalog() throws Exception {
        Activity activity = launch();
        assertEquals(MapApplication.class, activity.getApplication().getClass());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        Spinner spinner = activity.findViewById(R.id.spinner);
        System.out.println("Title: " + (toolbar.getTitle() == null ? "(none)" : toolbar.getTitle()));
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText() + (tabs.getSelectedTabPosition() == i ? " (selected)" : ""));
        }
        for (int i = 0; i < spinner.getCount(); i++) {
            System.out.println("Spinner: " + spinner.getItemAtPosition(i));
        }
        List<String> rows = rows(activity);
        for (String row : rows) {
            System.out.println("Row: " + row);
        }
        // Index 2 is the third tab. The row check only matches the name and provider cells at the
        // start, so the status and button text do not matter.
        assertEquals(2, tabs.getSelectedTabPosition());
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.startsWith("Austria | OpenAlps")));
    }
}
