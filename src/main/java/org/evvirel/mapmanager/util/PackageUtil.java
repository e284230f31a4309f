/*
 * Tells whether a package is installed by asking PackageManager for its info and turning
 * NameNotFoundException into null. The Locus and OruxMaps helpers inherit these checks.
 */
package org.evvirel.mapmanager.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtil {

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        return packageInfo != null;
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            // isPackageInstalled treats any non-null result as installed.
            int flags = PackageManager.GET_ACTIVITIES;
            return pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            //ignored
        }
        return null;
    }

}
