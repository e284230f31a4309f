/*
 * Drives the main map list under Robolectric to check how the bundled catalog is shown, searched,
 * filtered, parsed and ordered. Each test seeds shared state before launching the activity: the
 * MapRepository singleton, OfflineMapDao records, HttpCacheDatabase entries, LocalHosts bodies,
 * location or packages. It then pumps the main looper so that background lookups, search queries
 * and tab or spinner changes reach the RecyclerView before its rows are read. The small helpers
 * read row names, message text, the toolbar SearchView and row icons. Catalog validation reaches
 * the private parseProvider through reflection, so no screen is needed for it.
 */
package org.evvirel.mapmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.evvirel.mapmanager.app.MapDetailActivity;
import org.evvirel.mapmanager.app.MapListFragment;
import org.evvirel.mapmanager.app.MapManagerActivity;
import org.evvirel.mapmanager.database.HttpCacheDatabase;
import org.evvirel.mapmanager.database.OfflineMapDao;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/** The main screen browses and searches the bundled catalog. */
@RunWith(RobolectricTestRunner.class)
public class CatalogBrowseTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Rows come back as " | "-joined columns (name, provider, status, action), and only the first
     * is kept. The split takes a regex, so the pipe is escaped; "Austria | OpenAlps | ..." becomes
     * "Austria".
     */
    private static List<String> names(Activity activity) {
        return AppStartTest.rows(activity).stream().map(row -> row.split(" \\| ")[0]).collect(Collectors.toList());
    }

    private static String text(Activity activity, int id) {
        // Searches the whole decor view rather than the content view, so views outside the layout,
        // such as a snackbar's text, are found too.
        return ((TextView) activity.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    private static SearchView search(Activity activity) {
        // The SearchView is the action view of a toolbar menu item rather than part of the layout,
        // so it exists only once the activity has inflated its menu.
        return (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
    }

    private static RecyclerView.ViewHolder row(Activity activity, int position) {
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // callers only ask for rows visible after the looper has idled.
        return ((RecyclerView) activity.findViewById(R.id.list)).findViewHolderForAdapterPosition(position);
    }

    private static int icon(Activity activity, int position) {
        ImageView icon = row(activity, position).itemView.findViewById(R.id.icon);
        // Drawables do not compare by resource, so the shadow's record of the resource id the
        // drawable was built from is compared instead.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void searchTextAndCategoryChangeTheRows() throws Exception {
        // Sent before launch so that a receiver registered while the activity starts gets this
        // connectivity state at once, because sticky broadcasts are redelivered on registration.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Activity activity = AppStartTest.launch();
        assertEquals(List.of("Alps", "Austria", "Bavaria", "Liechtenstein", "Switzerland"), names(activity));
        // The Austria row's action stays disabled until its size and date are known.
        assertFalse(row(activity, 1).itemView.findViewById(R.id.action).isEnabled());
        // Every catalog URL is answered with a 2048-byte body and the same last-modified date, so
        // each row's lookup can succeed.
        for (BaseProduct product : MapRepository.getInstance(app).getAllMaps()) {
            LocalHosts.serve(product.getUri().toString(), new byte[2048], new Date(1500033600000L));
        }
        // Polls for up to 100 × 20 ms, about 2 s. Each pass idles the main looper so results
        // posted from background work are applied, and the loop stops once the Austria row shows a
        // size in "KB".
        for (int i = 0; i < 100 && !AppStartTest.rows(activity).get(1).contains("KB"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The 2048-byte body renders as 2.0KB and the served date as July 14, 2017. The action now
        // reads Install and is enabled.
        assertEquals("Austria | OpenAlps | 2.0KB, July 14, 2017 | Install", AppStartTest.rows(activity).get(1));
        assertTrue(row(activity, 1).itemView.findViewById(R.id.action).isEnabled());
        // The lookup result is also stored in HttpCacheDatabase, keyed by the download URL, with
        // the served size.
        assertEquals(2048, new HttpCacheDatabase(app).get("https://download.example/openalps/maps/austria.map", true).getSize());
        assertEquals(R.drawable.ic_map_black_36dp, icon(activity, 0));
        assertEquals(R.drawable.ic_flag_at, icon(activity, 1));

        SearchView search = search(activity);
        // The upper-case query still matches "Liechtenstein", so matching ignores case; "Alps"
        // stays in the list beside it.
        search.setQuery("LIECHT", false);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Alps", "Liechtenstein"), names(activity));
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), names(activity));
        assertEquals("No map style matches your search.", text(activity, R.id.message_text));
        // Clearing the query with the style category still selected lists the single style, shown
        // with the brush icon.
        search.setQuery("", false);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("OpenAlps Hiking"), names(activity));
        assertEquals(R.drawable.ic_brush_black_36dp, icon(activity, 0));

        // A row click starts MapDetailActivity and hands it the product as a Parcelable extra,
        // here the style whose id is checked.
        row(activity, 0).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("openalps_hiking", ((BaseProduct) started.getParcelableExtra(MapDetailActivity.EXTRA_BASE)).getId());
    }

    /**
     * Builds a minimal provider JSON from the given style and map entries and parses it with a
     * fresh MapRepository. It returns null when parsing succeeds, and otherwise the message of the
     * cause, because reflection wraps thrown exceptions in InvocationTargetException. org.json
     * accepts the unquoted keys and single quotes used here.
     */
    private String catalogError(String styles, String... maps) throws Exception {
        Method parse = MapRepository.class.getDeclaredMethod("parseProvider", JSONObject.class);
        parse.setAccessible(true);
        try {
            parse.invoke(new MapRepository(app), new JSONObject("{id:'openalps',name:'P',website:'https://p/',update_check:"
                    + "'HTTP_LAST_MODIFIED',mapstyles:[" + styles + "],maps:[" + String.join(",", maps) + "]}"));
            return null;
        } catch (InvocationTargetException e) {
            return e.getCause().getMessage();
        }
    }

    private static String map(String id, String country, String center, String url) {
        return "{id:'" + id + "',name:'N',country:['" + country + "'],center:{" + center + "},data:'https://p/" + url + "'}";
    }

    @Test
    public void catalogRejectsBadEntries() throws Exception {
        String at = "lat:47,lon:14";
        // A latitude of 0 with longitude 14 is accepted, so only a center of exactly 0,0 is
        // refused, as the "Invalid center" case below shows.
        assertNull(catalogError("", map("austria", "at", "lat:0,lon:14", "a"), map("bavaria", "de", at, "b")));
        assertEquals("Missing country: xx", catalogError("", map("austria", "xx", at, "a")));
        // A repeated id is refused even when the two entries point at different URLs.
        assertEquals("ID conflict: austria", catalogError("", map("austria", "at", at, "a"), map("austria", "at", at, "b")));
        assertEquals("URL conflict: https://p/a", catalogError("{id:'openalps_hiking',name:'S',data:'https://p/a'}", map("austria", "at", at, "a")));
        assertEquals("Invalid center: austria", catalogError("", map("austria", "at", "lat:0,lon:0", "a")));
        // Each map id needs a string resource named "map_" plus the id, so the id "nowhere" fails.
        assertEquals("Missing string resource: map_nowhere", catalogError("", map("nowhere", "at", at, "a")));

        MapRepository repository = MapRepository.getInstance(app);
        // The singleton loads the bundled catalog: eight products, styles included. Titles come
        // from resources ("The Alps"), not from the short names shown in rows.
        assertEquals(8, repository.getAllMaps().size());
        assertEquals("The Alps", repository.<MapProduct>getMapById("alps").getTitle());
        assertEquals("Bavaria", repository.<MapProduct>getMapById("bavaria").getTitle());
        assertTrue(repository.<LocusMap>getMapById("openalps_hiking_locus").isLocus());
    }

    @Test
    public void modesFilterTheCatalog() throws Exception {
        // Three products are recorded as installed with the July 2017 date. Only austria's cache
        // entry carries the later date, so it alone needs an update.
        MapRepository repository = MapRepository.getInstance(app);
        OfflineMapDao installed = new OfflineMapDao(app);
        HttpCacheDatabase cache = new HttpCacheDatabase(app);
        for (String id : new String[]{"austria", "south_tyrol", "openalps_hiking"}) {
            BaseProduct product = repository.getMapById(id);
            product.setLastModified(new Date(1500033600000L));
            installed.createMap(product);
            cache.put(product.getUri().toString(), new Date(id.equals("austria") ? 1600000000000L : 1500033600000L), 4096, null, null);
        }
        Activity activity = AppStartTest.launch();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        Spinner spinner = activity.findViewById(R.id.spinner);
        // Tab 0 is the default and lists only installed maps whose cached date is newer; 4096
        // bytes render as 4.0KB.
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(List.of("Austria | OpenAlps | 4.0KB, September 13, 2020 | Update"), AppStartTest.rows(activity));

        // Tab 1 lists every installed map of the current category and shows a snackbar hint.
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Austria", "South Tyrol"), names(activity));
        assertTrue(text(activity, android.support.design.R.id.snackbar_text).startsWith("Installed maps use "));
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        // An installed style that is up to date has an empty action column.
        assertEquals(List.of("OpenAlps Hiking | OpenAlps | Up to date, July 14, 2017 | "), AppStartTest.rows(activity));

        // Tab 2 shows the free-space snackbar and, in the style category, the catalog's style.
        tabs.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        assertTrue(text(activity, android.support.design.R.id.snackbar_text).startsWith("Free space: "));
        assertEquals(List.of("OpenAlps Hiking"), names(activity));
        // Installing a package with this name and version makes a second, package-dependent style
        // appear in search mode further down.
        PackageInfo locus = new PackageInfo();
        locus.packageName = "menion.android.locus.pro";
        locus.versionName = "3.60.0";
        shadowOf(app.getPackageManager()).installPackage(locus);
        spinner.setSelection(0);
        SearchView search = search(activity);
        // "the alps" matches the title "The Alps" but not the row name "Alps", so search runs on
        // titles.
        search.setQuery("the alps", false);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Alps"), names(activity));
        // "tyrol" finds nothing although south_tyrol is in the catalog, because that product is
        // hidden.
        search.setQuery("tyrol", false);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), names(activity));
        // The parcel round trip shows the hidden flag survives when a product is passed between
        // screens.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(repository.getMapById("south_tyrol"), 0);
        parcel.setDataPosition(0);
        assertTrue(((BaseProduct) parcel.readParcelable(app.getClassLoader())).isHidden());
        search.setQuery("", false);
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("OpenAlps Hiking", "OpenAlps Hiking for Locus"), names(activity));

        // Austria's record gets the cached date and a file path, and then the install broadcast is
        // sent. The update list refreshes on that broadcast and becomes empty, so its message
        // shows.
        tabs.getTabAt(0).select();
        BaseProduct austria = repository.getMapById("austria");
        austria.setLastModified(new Date(1600000000000L));
        installed.setMapPath(austria, app.getFilesDir());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("org.evvirel.mapmanager.BROADCAST_MAP_INSTALLED")
                .putExtra("org.evvirel.mapmanager.EXTRA_MAP_ID", "austria"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), names(activity));
        assertEquals("All installed maps are up to date.", text(activity, R.id.message_text));
    }

    @Test
    public void updatesListsAnInstalledMapOnceItsDateComes() throws Exception {
        // The record is created with a date, and then the product's own date is cleared.
        BaseProduct austria = MapRepository.getInstance(app).getMapById("austria");
        austria.setLastModified(new Date(1500033600000L));
        new OfflineMapDao(app).createMap(austria);
        // No cache entry: the date is unknown until the HEAD request answers.
        austria.setLastModified(null);
        LocalHosts.start();
        // The served date is later than the recorded one, so the row turns into an update once the
        // answer arrives.
        LocalHosts.serve(austria.getUri().toString(), new byte[4096], new Date(1600000000000L));
        Activity activity = Robolectric.buildActivity(MapManagerActivity.class).setup().get();
        // Waits through AppStartTest.await until the list has any row at all.
        AppStartTest.await(() -> !AppStartTest.rows(activity).isEmpty());
        assertEquals(List.of("Austria | OpenAlps | 4.0KB, September 13, 2020 | Update"), AppStartTest.rows(activity));
    }

    @Test
    public void modeAndCategorySurviveRotation() throws Exception {
        LocalHosts.start();
        ActivityController<MapManagerActivity> controller = Robolectric.buildActivity(MapManagerActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabAt(1).select();
        ((Spinner) controller.get().findViewById(R.id.spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // recreate() destroys and rebuilds the activity, so all views after this come from the new
        // instance.
        Activity activity = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(MapListFragment.ListMode.INSTALLED, ((MapListFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.content)).getListMode());
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals("No map style is installed yet. Find one under Search.", text(activity, R.id.message_text));
    }

    /** The device's geocoder: every location is in Austria. */
    @Implements(Geocoder.class)
    public static class AustrianGeocoder {
        /**
         * Replaces the Geocoder lookup: whatever the coordinates, it returns one address whose
         * country code is AT.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.GERMANY);
            address.setCountryCode("AT");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = AustrianGeocoder.class)
    public void rowsSortByDistanceFromTheResolvedLocation() throws Exception {
        // Coarse location is granted, and the network provider reports a last known fix at 47.27
        // N, 11.39 E.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location innsbruck = new Location("");
        innsbruck.setLatitude(47.27);
        innsbruck.setLongitude(11.39);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, innsbruck);
        Activity activity = AppStartTest.launch();
        // Polls for up to 2 s until the app has stored the resolved location in MapPreferences.
        for (int i = 0; i < 100 && MapPreferences.getLastLocation(app) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(47.27, MapPreferences.getLastLocation(app).getLatitude(), 1e-9);
        // With a location known, the rows come in this order rather than the alphabetical order of
        // the first test.
        assertEquals(List.of("Alps", "Liechtenstein", "Bavaria", "Austria", "Switzerland"), names(activity));
    }
}
