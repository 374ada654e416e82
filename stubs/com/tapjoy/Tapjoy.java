// Stand-in for the Tapjoy SDK's Tapjoy facade (the registry does not serve the SDK): connecting
// with an SDK key succeeds; placements show their content as plain dialogs (stubads.AdScreen)
// over the activity given here.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

import stubads.AdScreen;

public final class Tapjoy {

    static Activity activity;
    static String userId;

    private Tapjoy() {
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags, TJConnectListener listener) {
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        AdScreen.later(() -> {
            if (sdkKey == null || sdkKey.isEmpty()) {
                listener.onConnectFailure();
            } else {
                listener.onConnectSuccess();
            }
        });
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static void setActivity(Activity a) {
        activity = a;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }
}
