/*
 * Finds the country of the device's newest last-known location and hands it to subclasses.
 * onActivityCreated starts resolveCountry, which may request coarse location;
 * onRequestPermissionsResult runs it again without requesting. The chosen Location is
 * reverse-geocoded on a new thread, and the callback is posted to the main looper only if the
 * fragment is still added. Every failure ends without a callback: no permission, no fix, no
 * address, no country code, or an exception.
 */
package org.evvirel.mapmanager.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Resolves the device's last known location and its country, then calls onCountryResolved. The
 * coarse location permission is asked for when missing, and the lookup goes on once it is granted.
 * The Geocoder runs on its own thread and the result is posted back to the main thread.
 */
public abstract class CountryAwareFragment extends MapInstallFragment {
    private static final String TAG = "CountryAware";
    /**
     * Marks this fragment's own permission result; any other request code is passed on to super.
     */
    private static final int REQUEST_PERMISSION_FOR_LOCATION = 3526;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract void onCountryResolved(String country, String countryCode, Location location);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        resolveCountry(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_FOR_LOCATION) {
            // Re-checked without asking again, so a denial ends here.
            resolveCountry(false);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void resolveCountry(boolean requestIfNeeded) {
        Context context = getContext();
        // Without a context, as before attach or after detach, nothing is looked up.
        if (context == null) return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (requestIfNeeded) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_PERMISSION_FOR_LOCATION);
            }
            return;
        }
        // The most recent fix among the providers this permission allows.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists only enabled providers, and the newest fix among them wins: a
        // network fix with time 1000 and a GPS fix with time 2000 leave the GPS fix as best. No
        // fresh fix is requested, so when no provider has a cached fix the method returns without
        // a callback.
        for (String provider : locationManager.getProviders(true)) {
            Location candidate = locationManager.getLastKnownLocation(provider);
            if (candidate != null && (best == null || candidate.getTime() > best.getTime())) {
                best = candidate;
            }
        }
        if (best == null) return;
        final Location location = best;
        final Geocoder geocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
        new Thread(() -> {
            try {
                // Asks for at most one address. The call blocks, which is why it runs on the
                // worker thread.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses == null || addresses.isEmpty()) return;
                final Address address = addresses.get(0);
                // A result without a country code is dropped, so onCountryResolved always gets a
                // non-null code. The country name is not checked.
                if (address.getCountryCode() == null) return;
                mainHandler.post(() -> {
                    // The fragment may have left its activity while the lookup ran.
                    if (isAdded()) {
                        onCountryResolved(address.getCountryName(), address.getCountryCode(), location);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Failed to resolve country.", e);
            }
        }).start();
    }
}
