// Stand-in for the Google Mobile Ads SDK's ad request (see AdView for why AdMob is a stand-in);
// the app sends no targeting, so a request carries nothing.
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
