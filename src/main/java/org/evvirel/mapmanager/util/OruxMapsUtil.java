/*
 * Locates the OruxMaps storage folders, detects and launches its regular or donate package, and
 * checks its website for a newer release. checkLatestVersion downloads the homepage, extracts the
 * current release link and version with a regex, and compares that version with the one of the
 * installed regular package. When they differ, it sends a HEAD request through HttpUtil, and the
 * result reaches the listener as an OruxMapsUpdate carrying the link, size and last-modified date.
 * OruxMapsUpdate extends DownloadInfo and adds both version strings to its parcel form.
 */
package org.evvirel.mapmanager.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evvirel.mapmanager.DownloadInfo;

public class OruxMapsUtil extends PackageUtil {

    /**
     * Uses the fixed location <external root>/oruxmaps/mapfiles; no installed app is consulted.
     */
    public static File getMapFilesDir() {
        String folderPath = "oruxmaps";
        String subFolderPath = "mapfiles";
        return FileUtil.buildPath(Environment.getExternalStorageDirectory().getAbsolutePath(), folderPath, subFolderPath);
    }

    public static void checkLatestVersion(Context context, RequestQueue requestQueue, Response.Listener<OruxMapsUpdate> listener, Response.ErrorListener errorListener) {
        String url = "https://www.oruxmaps.com/cs/en/";
        StringRequest stringRequest = new StringRequest(url, (String html) -> {
            // Group 1 captures the link target and group 2 the version text shown in "Current
            // version (...)"; only the first match on the page is used.
            String regex = "<a href=\"(.+)\">Current version \\((\\d+\\.\\d+.\\d+)\\)</a>";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(html);
            VolleyError error;
            if (matcher.find()) {
                if (matcher.groupCount() == 2) {
                    String latestUri = matcher.group(1);
                    URI uri = URI.create(latestUri);
                    String latestVersion = matcher.group(2);
                    String installedVersion = getInstalledVersion(context);
                    // Only the regular package's version is compared, so with just the donate
                    // package installed installedVersion is null and an update is offered. Equal
                    // versions are reported as a null response, not as an error.
                    if (installedVersion != null && installedVersion.equals(latestVersion)) {
                        Log.d("OruxMaps", "Already latest latestVersion: " + installedVersion);
                        listener.onResponse(null);
                        return;
                    }
                    DownloadInfo downloadInfo = new DownloadInfo(uri);
                    // Runs after the HEAD request fills in size and Last-Modified; failures of
                    // that request go straight to errorListener.
                    Response.Listener<DownloadInfo> infoListener = (DownloadInfo info) -> {
                        OruxMapsUpdate oruxMapsUpdate = new OruxMapsUpdate(
                                installedVersion, latestVersion, uri, info.getLastModified(), info.getSize());
                        listener.onResponse(oruxMapsUpdate);
                    };
                    HttpUtil.requestSizeAndTime(requestQueue, downloadInfo, infoListener, errorListener);
                    return;
                } else {
                    error = new VolleyError("Unexpected group count: " + matcher.groupCount());
                }
            } else {
                error = new VolleyError("Mismatched.");
            }
            // Parse failures are reported only when an error listener was supplied; with null, no
            // callback runs at all.
            if (errorListener != null) {
                errorListener.onErrorResponse(error);
            }
        }, errorListener);
        requestQueue.add(stringRequest);
    }

    public static boolean isDonateAppInstalled(Context context) {
        String donateAppPackageName = "com.orux.oruxmapsDonate";
        return isPackageInstalled(context, donateAppPackageName);
    }

    public static File getMapStylesDir() {
        String folderPath = "oruxmaps";
        String subFolderPath = "mapstyles";
        return FileUtil.buildPath(Environment.getExternalStorageDirectory().getAbsolutePath(), folderPath, subFolderPath);
    }

    public static boolean isOruxMapsInstalled(Context context) {
        String releaseAppPackageName = "com.orux.oruxmaps";
        // Either the regular or the donate package counts as installed.
        return (isPackageInstalled(context, releaseAppPackageName) || isDonateAppInstalled(context));
    }

    public static File getDemDir() {
        String folderPath = "oruxmaps";
        String subFolderPath = "dem";
        return FileUtil.buildPath(Environment.getExternalStorageDirectory().getAbsolutePath(), folderPath, subFolderPath);
    }

    public static void openOruxMaps(Context context) {
        String releaseAppPackageName = "com.orux.oruxmaps";
        String donateAppPackageName = "com.orux.oruxmapsDonate";
        String[] packages = new String[] {releaseAppPackageName, donateAppPackageName};
        String packageName = null;
        // The regular package is checked first, so it wins when both are installed; if neither is
        // installed, nothing is launched.
        for (String pkgName : packages) {
            if (isPackageInstalled(context, pkgName)) {
                packageName = pkgName;
                break;
            }
        }
        if (packageName != null) {
            PackageManager packageManager = context.getPackageManager();
            Intent oruxMapsIntent = packageManager.getLaunchIntentForPackage(packageName);
            context.startActivity(oruxMapsIntent);
        }
    }

    private static String getInstalledVersion(Context context) {
        String packageName = "com.orux.oruxmaps";
        // Reads the versionName of the regular package only and returns null when that package is
        // not installed.
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        if (packageInfo != null) {
            return packageInfo.versionName;
        } else {
            return null;
        }
    }

    /**
     * The update result handed to checkLatestVersion's listener: the download link, size and date
     * inherited from DownloadInfo, plus the installed and latest version strings. installedVersion
     * may be null when the regular package is absent.
     */
    public static class OruxMapsUpdate extends DownloadInfo {

        private String installedVersion;

        private String latestVersion;

        public OruxMapsUpdate(String installedVersion, String latestVersion, URI uri, Date lastModified, long size) {
            super(uri);
            this.installedVersion = installedVersion;
            this.latestVersion = latestVersion;
            setLastModified(lastModified);
            setSize(size);
        }

        public String getInstalledVersion() {
            return installedVersion;
        }

        public String getLatestVersion() {
            return latestVersion;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the Parcel constructor: parent fields first, then
            // installedVersion, then latestVersion.
            super.writeToParcel(dest, flags);
            dest.writeString(installedVersion);
            dest.writeString(latestVersion);
        }

        protected OruxMapsUpdate(Parcel in) {
            super(in);
            this.installedVersion = in.readString();
            this.latestVersion = in.readString();
        }

        /**
         * Required by Parcelable so the Android runtime can recreate instances, and arrays of
         * them, from a Parcel.
         */
        public static final Parcelable.Creator<OruxMapsUpdate> CREATOR = new Parcelable.Creator<OruxMapsUpdate>() {
            @Override
            public OruxMapsUpdate createFromParcel(Parcel source) {
                return new OruxMapsUpdate(source);
            }

            @Override
            public OruxMapsUpdate[] newArray(int size) {
                return new OruxMapsUpdate[size];
            }
        };
    }

}
