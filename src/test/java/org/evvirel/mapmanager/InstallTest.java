/*
 * Drives the whole install pipeline: list and detail screens, mobile-data, quota and permission
 * prompts, DownloadManager queueing, MapInstallService unpacking and the local broadcasts that
 * follow. setUp starts LocalHosts, grants network-state permission, registers storage figures and
 * a receiver that logs each install, uninstall or error broadcast into events. Tests serve bodies
 * through LocalHosts and then play the DownloadManager's part with finish(): it writes the body
 * where the request points, sets the status, broadcasts DOWNLOAD_COMPLETE and runs the started
 * service until it stops itself. Results are checked through files on disk, OfflineMapDao records,
 * screen text and the events log.
 */
package org.evvirel.mapmanager;

import static android.app.DownloadManager.*;
import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.TextView;

import org.evvirel.mapmanager.app.*;
import org.evvirel.mapmanager.database.*;
import org.evvirel.mapmanager.service.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.URI;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;

/** Installs, follows, cancels and uninstalls maps and styles through the app's screens and services. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    /**
     * Last-modified date given to every body the tests serve.
     */
    private static final Date DATE = new Date(1500000000000L);
    private static final String PREFIX = "org.evvirel.mapmanager.", STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps every enqueued request, so tests can set a request's status and bytes so
     * far and write its destination file.
     */
    private final ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    /**
     * Filled by the receiver from setUp, in broadcast order, as "ACTION id" plus " message" for
     * errors.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        LocalHosts.start();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        AppStartTest.deviceStorage();
        // Registers block counts for external storage so the free-space check passes. The refusal
        // test later re-registers it with zero free blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        IntentFilter filter = new IntentFilter(PREFIX + "BROADCAST_MAP_INSTALLED");
        filter.addAction(PREFIX + "BROADCAST_MAP_INSTALL_ERROR");
        filter.addAction(PREFIX + "BROADCAST_MAP_UNINSTALLED");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops the 37-character "org.evvirel.mapmanager.BROADCAST_MAP_" prefix, leaving
                // INSTALLED, INSTALL_ERROR or UNINSTALLED.
                String action = intent.getAction().substring(37);
                // Only error actions append their message; a missing message prints as "null".
                events.add(action + " " + intent.getStringExtra(PREFIX + "EXTRA_MAP_ID")
                        + (action.endsWith("ERROR") ? " " + intent.getStringExtra(PREFIX + "EXTRA_MESSAGE") : ""));
            }
        }, filter);
    }

    /** A valid mapsforge map file with no language preference over 47.0..47.5 N, 9.0..9.6 E. */
    static byte[] mapFile() throws IOException {
        return MapPreviewTest.mapFile(new BoundingBox(47.0, 9.0, 47.5, 9.6), null);
    }

    <T extends DownloadInfo> T serve(T product, byte[] body) {
        // Returns the product so that serving and fetching fit in one expression.
        LocalHosts.serve(product.getUri().toString(), body, DATE);
        return product;
    }

    <T extends BaseProduct> T product(String id) {
        return MapRepository.getInstance(app).getMapById(id);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    TextView action(Activity main, int row) {
        AppStartTest.rows(main);
        // The child index equals the row's on-screen position.
        return ((ViewGroup) main.findViewById(R.id.list)).getChildAt(row).findViewById(R.id.action);
    }

    String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A hidden view reads as "", so a hidden status or button shows up as empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** "message|positive button" of the prompt on screen, null if none; presses button unless 0. */
    String prompt(Activity activity, int button) {
        // Idles first so that a dialog shown by a posted step is already attached.
        idle();
        android.support.v4.app.DialogFragment fragment = (android.support.v4.app.DialogFragment)
                ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("PromptDialogFragment");
        AlertDialog dialog = fragment == null ? null : (AlertDialog) fragment.getDialog();
        if (dialog == null) {
            return null;
        }
        // Message and positive-button text are joined with "|"; a button of 0 only reads the
        // dialog, which lets callers poll.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText() + "|" + dialog.getButton(BUTTON_POSITIVE).getText();
        if (button != 0) {
            dialog.getButton(button).performClick();
            idle();
        }
        return message;
    }

    /** Answers the pending permission request as the system would; returns what was asked. */
    String answer(Activity activity, boolean grant) {
        // Robolectric records a permission request as an activity started for result. The answer
        // returns the same names with result 0 (granted) or -1 (denied), after granting them on
        // the shadow when asked to.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = ask.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant) {
            shadowOf(app).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant ? 0 : -1}));
        idle();
        return Arrays.toString(names);
    }

    /** The main screen, with the first-start prompts (crash reports, location) declined. */
    Activity launch() {
        // On first start a prompt appears, declined with the negative button, followed by a
        // location permission request, which is denied.
        Activity activity = Robolectric.buildActivity(MapManagerActivity.class).setup().get();
        prompt(activity, BUTTON_NEGATIVE);
        answer(activity, false);
        return activity;
    }

    /** The detail screen of a product, once its size and date have come. */
    Activity detail(BaseProduct product) throws InterruptedException {
        Intent intent = new Intent(app, MapDetailActivity.class).putExtra(MapDetailActivity.EXTRA_BASE, product);
        Activity activity = Robolectric.buildActivity(MapDetailActivity.class, intent).setup().get();
        // Polls until the size is no longer "Not available", which means the product's lookup has
        // answered.
        AppStartTest.await(() -> !text(activity, R.id.size).equals("Not available"));
        return activity;
    }

    /** The DownloadManager id that the app recorded for the product's URL, or -1. */
    long queued(DownloadInfo product) {
        // DownloadDatabase maps a download URL to the DownloadManager id the app received; the
        // store is closed before returning.
        DownloadDatabase store = new DownloadDatabase(app);
        DownloadItem item = store.findByUrl(product.getUri());
        long id = item == null ? -1 : store.getId(item);
        store.close();
        return id;
    }

    MapInfo record(String id) {
        OfflineMapDao dao = new OfflineMapDao(app);
        MapInfo info = dao.findMap(id);
        dao.close();
        return info;
    }

    /** Does the download's part (file, status, DOWNLOAD_COMPLETE), then runs the service it starts. */
    void finish(DownloadInfo product, byte[] body, int status) throws Exception {
        long id = queued(product);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(id));
        // Writes the body to the destination the app gave the request, as the DownloadManager
        // would.
        Files.write(new File(request.getDestination().getPath()).toPath(), body);
        request.setStatus(status);
        app.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, id));
        idle();
        // The completion receiver may start MapInstallService. When no service was started,
        // nothing more runs.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            ServiceController<MapInstallService> service = Robolectric.buildService(MapInstallService.class, intent).create();
            // The service is created and started by hand, and the test waits until it calls
            // stopSelf, so its work is finished before the next assertion.
            service.startCommand(0, 1);
            AppStartTest.await(() -> shadowOf(service.get()).isStoppedBySelf());
        }
    }

    void autoInstallHillShading() {
        // With this preference on, installing a map also queues the hill-shading tiles for its
        // area, here the L32 archive.
        MapPreferences.getPreferences(app).edit().putBoolean(app.getString(R.string.pref_auto_install_hill_shading), true).apply();
    }

    @Test
    public void installsFromListWithStyleHillShadingAndHeader() throws Exception {
        MapProduct austria = serve(product("austria"), mapFile());
        byte[] zip = AppStartTest.zip("hiking.xml", "hiking/a.svg");
        LocusMap style = serve(product("openalps_hiking"), zip);
        DownloadInfo tiles = serve(new DownloadInfo(URI.create("https://download.example/dem3/L32.zip")), AppStartTest.zip());
        autoInstallHillShading();
        // The first prompt shows that the active network counts as mobile data, so the install
        // asks before queueing.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Activity main = launch();
        AppStartTest.await(() -> action(main, 1).isEnabled());
        action(main, 1).performClick();
        assertEquals("You are on mobile data. Download anyway?|Yes", prompt(main, BUTTON_POSITIVE));
        // Storage permission is asked only after the user confirms the mobile-data prompt.
        assertEquals("[" + STORAGE + "]", answer(main, true));
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads.getRequest(queued(austria)))).setBytesSoFar(40);
        AppStartTest.await(() -> AppStartTest.rows(main).get(1).equals("Austria | OpenAlps | Downloading 0.0KB of 0.1KB | Cancel"));

        // A successful map install leaves the file in its own directory, records that directory
        // and registers the map with the backend.
        finish(austria, mapFile(), STATUS_SUCCESSFUL);
        File dir = MapPreferences.getMapFile(app, austria);
        assertEquals(mapFile().length, new File(dir, "austria.map").length());
        assertEquals(dir, record("austria").getFile());
        assertEquals("austria", LocalHosts.backend.getRecordedMaps().get(0).packageName);
        assertFalse(LocalHosts.backend.getRecordedMaps().get(0).metadata.hasLanguagesPreference());
        assertTrue(AppStartTest.rows(main).get(1).startsWith("Austria | OpenAlps | Up to date"));
        assertEquals(View.INVISIBLE, ((ViewGroup) main.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.progress).getVisibility());
        // The map install has queued the hill-shading download.
        assertTrue(queued(tiles) >= 0);
        // The hill-shading download fails: nothing is installed from its file.
        finish(tiles, AppStartTest.zip("L32/N47E009.hgt"), STATUS_FAILED);
        assertFalse(new File(MapPreferences.getHillShadingDir(app), "N47E009.hgt").exists());

        finish(style, zip, STATUS_SUCCESSFUL);
        assertTrue(new File(MapPreferences.getMapStyleDir(app), "hiking/a.svg").exists());
        assertEquals(MapPreferences.getMapStyleDir(app), record("openalps_hiking").getFile());
        // The failed tile download sends no broadcast, so only the two installs are logged.
        assertEquals("[INSTALLED austria, INSTALLED openalps_hiking]", events.toString());

        DownloadInfo apk = new DownloadInfo(URI.create("https://download.example/oruxmaps.apk"));
        apk.setLastModified(DATE);
        DownloadService service = new DownloadService(app);
        // The test still finds a recorded id for the archive after cancelAll. Completion then
        // opens the package installer through the app's content URI instead of starting an install
        // service.
        service.downloadFile("OruxMaps", apk);
        service.cancelAll();
        finish(apk, new byte[1], STATUS_SUCCESSFUL);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals("content://org.evvirel.mapmanager/download/oruxmaps.apk", installer.getData().toString());
    }

    @Test
    public void cancelsFromDetailAndFromRow() throws Exception {
        MapProduct austria = serve(product("austria"), mapFile());
        Activity detail = detail(austria);
        // Cancelling from the detail screen removes the DownloadManager request and the recorded
        // id, and the status returns to "Not installed".
        click(detail, R.id.install);
        assertEquals("[" + STORAGE + "]", answer(detail, true));
        AppStartTest.await(() -> text(detail, R.id.status).equals("Downloading 0.0KB of 0.1KB"));
        assertEquals("Cancel", text(detail, R.id.uninstall));
        click(detail, R.id.uninstall);
        assertEquals("0 -1 Not installed", downloads.getRequestCount() + " " + queued(austria) + " " + text(detail, R.id.status));

        // The second install asks no question, because storage permission was granted the first
        // time. A row Cancel on the main screen then clears it the same way.
        click(detail, R.id.install);
        Activity main = launch();
        assertEquals("Cancel", action(main, 1).getText().toString());
        action(main, 1).performClick();
        idle();
        assertEquals("0 -1 Install", downloads.getRequestCount() + " " + queued(austria) + " " + action(main, 1).getText());
    }

    @Test
    public void uninstallsFilesRecordAndUnsharedHillShading() throws Exception {
        // Austria is installed, and then hill-shading blocks are recorded for it. N47E010 is also
        // recorded for bavaria.
        MapProduct austria = serve(product("austria"), mapFile());
        serve(product("openalps_hiking"), AppStartTest.zip());
        shadowOf(app).grantPermissions(STORAGE);
        click(detail(austria), R.id.install);
        finish(austria, mapFile(), STATUS_SUCCESSFUL);
        File dir = MapPreferences.getMapFile(app, austria), shading = MapPreferences.getHillShadingDir(app);
        assertTrue(new File(dir, "austria.map").exists());
        autoInstallHillShading();
        shading.mkdirs();
        HillShadingDatabase blocks = new HillShadingDatabase(app);
        new File(shading, "N47E009.hgt").createNewFile();
        new File(shading, "N47E010.hgt").createNewFile();
        blocks.insertBlocks("austria", Arrays.asList("N47E009", "N47E010"), shading);
        blocks.insertBlocks("bavaria", Arrays.asList("N47E010"), shading);
        blocks.close();
        Activity main = launch();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        Activity detail = detail(austria);
        assertTrue(AppStartTest.rows(main).get(0).startsWith("Austria | OpenAlps | Up to date"));
        // Uninstalling deletes the map directory and record and only the blocks no other map owns,
        // so the shared N47E010.hgt stays. The installed tab empties and an uninstall broadcast
        // follows.
        click(detail, R.id.uninstall);
        assertFalse(dir.exists());
        assertEquals("[N47E010.hgt]", Arrays.toString(shading.list()));
        assertNull(record("austria"));
        assertEquals("Not installed []", text(detail, R.id.status) + " " + AppStartTest.rows(main));
        assertEquals("[INSTALLED austria, UNINSTALLED austria]", events.toString());
    }

    @Test
    public void refusesOverQuotaWithoutSpaceOrNetwork() throws Exception {
        MapProduct austria = product("austria");
        austria.setLastModified(DATE);
        OfflineMapDao dao = new OfflineMapDao(app);
        dao.createMap(austria);
        shadowOf(app).grantPermissions(STORAGE);
        Activity detail = detail(serve(product("liechtenstein"), mapFile()));
        click(detail, R.id.install);
        AppStartTest.await(() -> prompt(detail, 0) != null);
        assertEquals(app.getString(R.string.free_version_map_quota) + "|Upgrade to Pro", prompt(detail, BUTTON_NEGATIVE));
        dao.deleteMap("austria");
        dao.close();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
        click(detail, R.id.install);
        assertEquals("Not enough free storage (0.0KB free).|OK", prompt(detail, BUTTON_POSITIVE));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(detail, R.id.install);
        assertEquals("No network connection.|OK", prompt(detail, BUTTON_POSITIVE));
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void brokenOrEscapingArchiveOrFailedDownloadLeavesNoRecord() throws Exception {
        // The archive holds a map entry and an entry whose path climbs out of the target
        // directory.
        byte[] escaping = AppStartTest.zip("swiss.map", "../../escaped.txt");
        MapProduct swiss = serve(product("switzerland"), escaping);
        shadowOf(app).grantPermissions(STORAGE);
        Activity detail = detail(swiss);
        // Three failures in a row: an archive cut to 42 bytes, the escaping archive, and a
        // download reported as failed. Each leaves the product not installed.
        for (byte[] body : new byte[][]{Arrays.copyOf(escaping, 42), escaping, null}) {
            click(detail, R.id.install);
            finish(swiss, body == null ? escaping : body, body == null ? STATUS_FAILED : STATUS_SUCCESSFUL);
            assertEquals("Not installed", text(detail, R.id.status));
        }
        // Each failure broadcasts an error with its message; the failed download carries no
        // message.
        assertEquals("[INSTALL_ERROR switzerland Unexpected end of ZLIB input stream, INSTALL_ERROR switzerland "
                + "Zip entry outside of target directory: ../../escaped.txt, INSTALL_ERROR switzerland null]", events.toString());
        assertNull(record("switzerland"));
        // The escaping entry was not written next to the map directory either.
        assertFalse(new File(MapPreferences.getMapFileDir(app), "escaped.txt").exists());
    }
}
