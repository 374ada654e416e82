package com.zenvevo.AVTMobile.eventTrackers;

import android.util.Log;

import com.zenvevo.AVTMobile.App;

/**
 * The project's own wrapper around attribution tracking, so it lives with the app code. The
 * AppsFlyer SDK is not part of this build: this is a plain stand-in that writes each event to the
 * log while the server has tracking enabled (appsflyerEnabled in the public configuration).
 */
public class AppsFlyerWrapper {
    private static final String TAG = "AppsFlyerWrapper";

    public static void startTracking() {
        track("start_tracking");
    }

    public static void userRegistered(int userPortaId) {
        // The id is part of the logged text, not a separate field.
        track("user_registered user_porta_id=" + userPortaId);
    }

    public static void user500BPLevelReached() {
        track("user_500bp_level_reached");
    }

    private static void track(String event) {
        // The stored flag is read on every event, so its current value decides each time.
        if (App.getInstance().getPreferences().getAppsflyerEnabled()) {
            Log.i(TAG, event);
        }
    }
}
