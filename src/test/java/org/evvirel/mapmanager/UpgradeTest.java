/*
 * Runs MapManagerActivity against the local backends that LocalHosts starts and the billing stub's
 * static test hooks, and checks the upgrade menu item, the ad, the crash-report prompt and About.
 * The billing state is static and shared by every client, so tearDown clears it after each test.
 * The backend's list of order requests lasts across starts, so tests count new entries from a
 * baseline. The last test runs RestfulClient against a JDK HttpServer on a free local port,
 * outside any activity.
 */
package org.evvirel.mapmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import io.fabric.sdk.android.Fabric;

import org.evvirel.mapmanager.app.MapManagerActivity;
import org.evvirel.mapmanager.restful.RestfulClient;
import org.evvirel.mapmanager.restful.RestfulException;
import org.evvirel.mapmanager.restful.ServerException;
import org.evvirel.proto.ErrorResponse;
import org.evvirel.proto.OrderRequest;
import org.evvirel.proto.OrderResponse;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The pro upgrade, the banner ad, the crash-report prompt and About, on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @After
    public void tearDown() {
        // Without this, a purchase owned in one test would still be owned in the next and hide the
        // upgrade item there.
        BillingClient.clearTestPurchases();
    }

    private static boolean upgradeShown(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_upgrade).isVisible();
    }

    private static boolean adShown(Activity activity) {
        ViewGroup root = activity.findViewById(R.id.root);
        // The ad must be the root's last child, an AdView showing "Ad", and visible.
        View ad = root.getChildAt(root.getChildCount() - 1);
        return ad instanceof AdView && "Ad".equals(((AdView) ad).getText().toString()) && ad.getVisibility() == View.VISIBLE;
    }

    /** Upgrade from the menu, as the user does; the purchase screen pauses the app and returns. */
    private static void upgrade(ActivityController<MapManagerActivity> controller) {
        shadowOf(controller.get()).clickMenuItem(R.id.action_upgrade);
        // Idles after the click and again after resume, so billing results, which are posted to
        // the main looper, are handled before the caller asserts.
        ShadowLooper.idleMainLooper();
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    private static ActivityController<MapManagerActivity> start() throws Exception {
        // The backends must be up before the activity starts, since the start can already send an
        // order check.
        LocalHosts.start();
        // Launches through the package's launcher intent, as a user start would.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("org.evvirel.mapmanager");
        ActivityController<MapManagerActivity> controller = Robolectric.buildActivity(MapManagerActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void upgradeEndsUnpaidAndTheAdStays() throws Exception {
        ActivityController<MapManagerActivity> controller = start();
        assertTrue(adShown(controller.get()));
        assertTrue(upgradeShown(controller.get()));
        // The billing flow ends as cancelled, which shows the canceled toast and leaves the ad and
        // the menu item in place.
        upgrade(controller);
        assertEquals(controller.get().getString(R.string.upgrade_canceled), ShadowToast.getTextOfLatestToast());
        assertTrue(adShown(controller.get()));
        assertTrue(upgradeShown(controller.get()));
    }

    @Test
    public void backendRefusesAGivenPurchase() throws Exception {
        // The purchase's JSON carries the order id, package and product that the backend request
        // is later checked against; "sig" is its signature.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"org.evvirel.mapmanager\","
                + "\"productId\":\"pro_upgrade\",\"purchaseToken\":\"t\"}", "sig");
        // The next flow for "pro_upgrade" now ends OK with this purchase, and the purchase stays
        // owned afterwards.
        BillingClient.setTestFlowPurchase(purchase);
        ActivityController<MapManagerActivity> controller = start();
        // Baseline, because the backend's request list is not reset between tests.
        int before = LocalHosts.backend.getOrderRequests().size();
        upgrade(controller);
        // Polls until the verification error toast appears, since the backend reply comes back
        // asynchronously.
        AppStartTest.await(() -> RuntimeEnvironment.getApplication().getString(R.string.sku_pro_verify_error)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(adShown(controller.get()));
        assertTrue(upgradeShown(controller.get()));

        // Now owned at the store: the next start checks it with the backend, which refuses again.
        ActivityController<MapManagerActivity> next = start();
        // Two new requests: one from the purchase flow and one from this start's check of the
        // now-owned purchase. The upgrade item must still be visible after the refusal.
        AppStartTest.await(() -> LocalHosts.backend.getOrderRequests().size() == before + 2 && upgradeShown(next.get()));
        assertTrue(adShown(next.get()));
        List<OrderRequest> orders = LocalHosts.backend.getOrderRequests();
        // The newest request is the start's check, and it must carry the fields from the
        // purchase's JSON.
        OrderRequest order = orders.get(orders.size() - 1);
        assertEquals("GPA.1", order.getOrderId());
        assertEquals("pro_upgrade", order.getProductId());
        assertEquals("org.evvirel.mapmanager", order.getPackageName());
    }

    @Test
    public void yesTurnsCrashReportsOnAndThePromptStaysAway() throws Exception {
        // Clears any Fabric setup from earlier tests, so the assertion below shows the prompt has
        // not started crash reports yet.
        Fabric.reset();
        AppCompatActivity activity = (AppCompatActivity) AppStartTest.launch();
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PromptDialogFragment");
        assertFalse(Fabric.isInitialized());
        ((android.support.v7.app.AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(MapPreferences.isCrashReportEnabled(activity));
        // Yes both stores the preference and starts Fabric with the Crashlytics kit.
        assertTrue(Fabric.getKit(Crashlytics.class) != null);

        activity = (AppCompatActivity) AppStartTest.launch();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PromptDialogFragment"));
        // The app's start turns crash reports on when the preference says so.
        Fabric.reset();
        // Runs the application's start again on a reset Fabric, to show the stored preference
        // alone initializes it.
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(Fabric.isInitialized());
    }

    @Test
    public void aboutShowsTheVersionAndCredits() throws Exception {
        Activity activity = AppStartTest.launch();
        shadowOf(activity).clickMenuItem(R.id.about);
        ShadowLooper.idleMainLooper();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // The title has the form "Map Manager <versionName> (<versionCode>)", read from the
        // package's own info.
        assertEquals("Map Manager " + info.versionName + " (" + info.versionCode + ")", shadowOf(about).getTitle().toString());
        assertFalse(((TextView) about.findViewById(R.id.subtitle)).getText().toString().isEmpty());
        TextView credits = about.findViewById(R.id.credits);
        URLSpan[] links = ((Spanned) credits.getText()).getSpans(0, credits.length(), URLSpan.class);
        assertEquals("https://www.openstreetmap.org/copyright", links[0].getURL());
        // A movement method is needed for the links in the TextView to respond to taps.
        assertTrue(credits.getMovementMethod() != null);
    }

    @Test
    public void restfulErrorsReachTheErrorCallback() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the client's base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/error", exchange -> {
            // HTTP 200 with an ErrorResponse body (code 42) is expected to become a
            // ServerException naming the path, the code and the message.
            byte[] body = ErrorResponse.newBuilder().setCode(42).setMessage("no such order").build().toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/fail", exchange -> {
            // A 500 status with a plain body is expected to become a RestfulException that is not
            // a ServerException.
            exchange.sendResponseHeaders(500, 4);
            exchange.getResponseBody().write("boom".getBytes());
            exchange.close();
        });
        server.start();
        try {
            RestfulClient client = RestfulClient.create(Volley.newRequestQueue(RuntimeEnvironment.getApplication()),
                    "http://127.0.0.1:" + server.getAddress().getPort());
            List<Object> results = new CopyOnWriteArrayList<>();
            for (String path : new String[] {"/error", "/fail"}) {
                client.requestAsync(path, OrderRequest.newBuilder().setOrderId("1").build(),
                        new RestfulClient.Callback<OrderResponse>(OrderResponse.newBuilder(), results::add, results::add));
                // Waiting after each request keeps index 0 for /error and index 1 for /fail.
                AppStartTest.await(() -> results.size() == (path.equals("/error") ? 1 : 2));
            }
            assertTrue(results.get(0) instanceof ServerException);
            assertTrue(((Exception) results.get(0)).getMessage(), ((Exception) results.get(0)).getMessage().endsWith("/error: 42 no such order"));
            assertTrue(results.toString(), results.get(1) instanceof RestfulException && !(results.get(1) instanceof ServerException));
            assertTrue(((Exception) results.get(1)).getMessage(), ((Exception) results.get(1)).getMessage().contains("/fail: 500 "));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
