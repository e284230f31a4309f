/*
 * Answers connectivity questions from the active network that ConnectivityManager reports, after
 * checking for the network-state permission. When the permission or the service is missing, the
 * general check assumes a network is present, while the mobile-data check assumes none is.
 */
package org.evvirel.mapmanager.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        // Permission ACCESS_NETWORK_STATE is required
        if (!hasNetworkPermission(context)) {
            return true;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return true;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A network that is still connecting also counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /*
        Check for traditional mobile data connection.
     */
    public static boolean isMobileDataConnected(Context context) {
        // Permission ACCESS_NETWORK_STATE is required
        if (!hasNetworkPermission(context)) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null &&
                networkInfo.isConnectedOrConnecting() &&
                networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static boolean hasNetworkPermission(Context context) {
        // checkSelfPermission exists only from API 23; on older versions permissions are granted
        // at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) ==
                    PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }
}
