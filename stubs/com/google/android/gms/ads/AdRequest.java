// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, not served in the
// version the app calls): a request for one ad, with nothing to set.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
