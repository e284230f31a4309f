/*
 * Robolectric tests drive MapDetailActivity and HillShadingActivity against LocalHosts. Before
 * each test, the map and the style archive are served, storage permission is granted and free
 * space is registered. A test opens a product's screen and waits for the HEAD-driven size. It then
 * clicks Install, and download() plays the download manager's part and runs MapInstallService by
 * hand. The current ActivityController is kept in a field so that close() can tear the screen down
 * after every test.
 */
package org.evvirel.mapmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.*;
import android.widget.*;

import org.evvirel.mapmanager.app.HillShadingActivity;
import org.evvirel.mapmanager.app.MapDetailActivity;
import org.evvirel.mapmanager.database.HillShadingDatabase;
import org.evvirel.mapmanager.service.MapInstallService;
import org.evvirel.mapmanager.util.FileUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

import javax.imageio.ImageIO;

/** The map detail screen, a map's hill shading, and the hill-shading screen. */
@RunWith(RobolectricTestRunner.class)
public class MapDetailTest {
    private static final String MAP_URL = "https://download.example/openalps/maps/liechtenstein.map";
    private static final String STYLE_URL = "https://download.example/openalps/styles/openalps_hiking.zip";
    private static final Date DATE = new Date(1500000000000L);
    private final Application app = RuntimeEnvironment.getApplication();
    /** A mapsforge map file over Liechtenstein, 47.05..47.27 N, 9.47..9.64 E. */
    private final byte[] map = MapPreviewTest.mapFile(new BoundingBox(47.05, 9.47, 47.27, 9.64), null);
    private Activity activity;
    private ActivityController<?> controller;

    public MapDetailTest() throws IOException {
    }

    /** Stops the screen's refresh timer, which would go on posting into the next test. */
    @After
    public void close() {
        // The controller can be null when a test never opened a screen or already closed it
        // itself, as the preview test does between passes.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private String text(int id) {
        View view = activity.findViewById(id);
        // Hidden views read as "(hidden)", so a single string comparison checks both visibility
        // and text; the cast assumes every id passed here is a TextView.
        return view.isShown() ? ((TextView) view).getText().toString() : "(hidden)";
    }

    @Before
    public void serve() throws IOException {
        // Calling start() again clears the bodies of earlier tests before this test's files are
        // served.
        LocalHosts.start();
        LocalHosts.serve(MAP_URL, map, DATE);
        LocalHosts.serve(STYLE_URL, AppStartTest.zip("hiking.xml"), DATE);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers block counts for external storage so the app finds free space there.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
    }

    /** Opens a product's detail as a tapped row does. */
    private void open(String id) {
        Intent intent = new Intent(app, MapDetailActivity.class)
                .putExtra(MapDetailActivity.EXTRA_BASE, (BaseProduct) MapRepository.getInstance(app).getMapById(id));
        // setup() takes the activity through create, start, resume and visible, so the views can
        // be read at once.
        controller = Robolectric.buildActivity(MapDetailActivity.class, intent).setup();
        activity = (Activity) controller.get();
    }

    /** Does the download manager's part for the request of url, then the system's for the app. */
    private void download(String url, byte[] body) throws Exception {
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // A one-element array lets the await lambda record the id it finds.
        long[] id = {-1};
        AppStartTest.await(() -> {
            // Scans ids from 0 up to and including getRequestCount, skipping gaps, and keeps the
            // last request whose URI equals url; await repeats the scan until one matches.
            for (long i = 0; i <= manager.getRequestCount(); i++) {
                if (manager.getRequest(i) != null && shadowOf(manager.getRequest(i)).getUri().toString().equals(url)) {
                    id[0] = i;
                }
            }
            return id[0] >= 0;
        });
        DownloadManager.Request request = manager.getRequest(id[0]);
        // Writes the body where the app asked the download manager to put it, then marks the
        // request successful so the app's status query sees a finished download.
        Files.write(Paths.get(shadowOf(request).getDestination().getPath()), body);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries the request id; idling the main looper delivers it. The
        // service the receiver then starts is taken from the shadow and run by hand.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id[0]));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        MapInstallService service = Robolectric.buildService(MapInstallService.class, started).create().startCommand(0, 1).get();
        // Waits until the install service has called stopSelf, which is when the install is over.
        AppStartTest.await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Installs the map from its screen, once the HEAD request has given its size and date. */
    private void installMap() throws Exception {
        // The size row only matches once the HEAD answer for MAP_URL has reached the screen.
        AppStartTest.await(() -> text(R.id.size).equals(FileUtil.formatSize(map.length)));
        activity.findViewById(R.id.install).performClick();
        // While downloading, the uninstall button turns into Cancel.
        AppStartTest.await(() -> text(R.id.status).startsWith("Downloading") && text(R.id.uninstall).equals("Cancel"));
        download(MAP_URL, map);
    }

    @Test
    public void detailFollowsTheMapFromInstalledToCorruptedToUninstalled() throws Exception {
        open("liechtenstein");
        assertEquals("Liechtenstein", activity.getTitle().toString());
        assertEquals("Not installed", text(R.id.status));
        assertEquals("Install", text(R.id.install));
        assertEquals("OpenAlps", text(R.id.provider));
        assertEquals("OpenAlps Hiking (Not installed)", text(R.id.map_style));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_upgrade).isVisible());
        assertFalse(menu.findItem(R.id.preview).isVisible());
        ((ViewGroup) activity.findViewById(R.id.country)).getChildAt(0).performClick();
        assertEquals("Liechtenstein", ShadowToast.getTextOfLatestToast());
        // The style's name links to the style's own detail.
        TextView style = activity.findViewById(R.id.map_style);
        ((Spanned) style.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(style);
        BaseProduct linked = shadowOf(activity).getNextStartedActivity().getParcelableExtra(MapDetailActivity.EXTRA_BASE);
        assertEquals("openalps_hiking", linked.getId());

        // The install runs on the same open screen; nothing reopens it afterwards.
        installMap();
        // The map's style comes along: its download is queued after the install.
        AppStartTest.await(() -> text(R.id.map_style).equals("OpenAlps Hiking (Waiting…)"));
        // The same screen shows the map installed, without being reopened.
        File installed = MapPreferences.getMapFile(app, MapRepository.getInstance(app).getMapById("liechtenstein"));
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The installed path is shown relative to the external storage root, so the root prefix is
        // cut off before comparing.
        assertEquals(installed.getAbsolutePath().substring(root.length()), text(R.id.installed_path));
        assertEquals(FileUtil.formatSize(map.length), text(R.id.installed_size));
        assertEquals("Up to date", text(R.id.status));
        assertEquals("(hidden)", text(R.id.install));
        assertEquals("Uninstall", text(R.id.uninstall));
        assertFalse(menu.findItem(R.id.preview).isVisible());
        // Once the style is installed too, the map can be previewed.
        download(STYLE_URL, AppStartTest.zip("hiking.xml"));
        assertEquals("OpenAlps Hiking (Installed)", text(R.id.map_style));
        assertTrue(menu.findItem(R.id.preview).isVisible());

        // A file of the install changed size: back on the screen, it is corrupted.
        Files.write(new File(installed, "liechtenstein.map").toPath(), new byte[1], StandardOpenOption.APPEND);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("Some installed files are missing or damaged.", text(R.id.status));
        assertEquals("Reinstall", text(R.id.install));
        assertEquals("Uninstall", text(R.id.uninstall));
        // Hill shading is hidden while the install is corrupted.
        assertEquals("(hidden)", text(R.id.hill_shading));
        assertFalse(menu.findItem(R.id.preview).isVisible());

        // Uninstall removes the install directory itself, not just the recorded entries.
        activity.findViewById(R.id.uninstall).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Not installed", text(R.id.status));
        assertEquals("Install", text(R.id.install));
        assertFalse(installed.exists());
    }

    @Test
    public void previewIsTheFadedBackgroundAndStaysInTheCache() throws Exception {
        // A 20 by 10 image gives a 2:1 ratio, so the shown background must be half as high as it
        // is wide.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        LocalHosts.serve("https://download.example/openalps/previews/alps.png", png.toByteArray(), DATE);
        // The second pass runs after start() has dropped the served image, so it only passes if
        // the first pass cached it.
        for (int pass = 0; pass < 2; pass++) {
            open("alps");
            ImageView background = activity.findViewById(R.id.background);
            AppStartTest.await(() -> background.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) background.getDrawable()).getBitmap() != null);
            assertEquals(background.getWidth() / 2, background.getHeight());
            // The faded look is checked through the ImageView's alpha value.
            assertEquals(64, background.getImageAlpha());
            close();
            // The second screen has no host to ask: the image comes from the cache.
            LocalHosts.start();
        }
    }

    @Test
    public void installsTheMapsHillShadingFromItsArchive() throws Exception {
        open("liechtenstein");
        installMap();
        assertEquals("No hill shading installed.", text(R.id.hill_shading));

        // The archive holds two tiles. N46E009 covers latitude 46 to 47 and misses the map's box,
        // which starts at 47.05; N47E009 covers it, so only that tile is kept.
        byte[] zip = AppStartTest.zip("L32/N46E009.hgt", "L32/N47E009.hgt");
        String url = "https://download.example/dem3/L32.zip";
        LocalHosts.serve(url, zip, DATE);
        activity.findViewById(R.id.install_hill_shading).performClick();
        download(url, zip);

        File dir = MapPreferences.getHillShadingDir(app);
        // The tile is stored flat in the hill-shading directory, without the archive's L32 folder.
        assertEquals(Collections.singletonList("N47E009.hgt"), Arrays.asList(dir.list()));
        HillShadingDatabase database = new HillShadingDatabase(app);
        // The database links the kept tile to the map that asked for it.
        assertEquals(Collections.singleton("N47E009"), database.getBlocks("liechtenstein"));
        database.close();
        assertEquals(FileUtil.formatSize(100) + " in 1 tiles", text(R.id.hill_shading));
        // Once a tile is installed, the install button is hidden.
        assertEquals("(hidden)", text(R.id.install_hill_shading));
    }

    @Test
    public void hillShadingScreenListsTilesFromTheMainMenu() throws Exception {
        // The hill-shading screen is reached from the main activity's menu, and the test follows
        // the intent that the menu item starts.
        Activity main = AppStartTest.launch();
        shadowOf(main).clickMenuItem(R.id.action_hill_shading);
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(HillShadingActivity.class, intent).setup();
        ListView list = ((Activity) controller.get()).findViewById(android.R.id.list);
        assertEquals("No hill shading installed.", ((TextView) list.getEmptyView()).getText().toString());
        assertEquals(0, list.getCount());

        File dir = MapPreferences.getHillShadingDir(app);
        dir.mkdirs();
        // notes.txt is not an .hgt file and must not be listed; the two .hgt files are listed by
        // name, N46 before N47.
        for (String name : new String[]{"N47E009.hgt", "N46E009.hgt", "notes.txt"}) {
            Files.write(new File(dir, name).toPath(), new byte[200]);
        }
        HillShadingDatabase database = new HillShadingDatabase(app);
        // Only N47E009 is tied to a map, so it alone reads as referenced.
        database.insertBlocks("liechtenstein", Collections.singletonList("N47E009"), dir);
        database.close();
        // Pause and resume make the screen reload its list from disk and from the database.
        controller.pause().resume();
        String size = FileUtil.formatSize(200);
        String[] rows = {"N46E009.hgt: " + size + ", not referenced by any map", "N47E009.hgt: " + size + ", referenced by a map"};
        assertEquals(rows.length, list.getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i], ((TextView) row.findViewById(android.R.id.text1)).getText() + ": "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
    }
}
