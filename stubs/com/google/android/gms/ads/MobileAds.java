// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, whose old
// initialize(Context, String) is not served): records the app id; it contacts no ad server.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String applicationId;

    private MobileAds() {
    }

    public static synchronized void initialize(Context context, String applicationId) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        MobileAds.applicationId = applicationId;
    }

    /**
     * The app id that initialize received, or null before it ran.
     */
    public static synchronized String getApplicationId() {
        return applicationId;
    }
}
