// Stand-in for the Tappx SDK's ad error (the registry does not serve the SDK).
package com.tappx.sdk.android;

public enum TappxAdError {
    /** No interstitial could be had for this place (here: no running activity to show it over). */
    NO_FILL
}
