/*
 * Sends screen views, button presses and caught exceptions as Firebase Analytics events through
 * one private logEvent. Each public method packs its values into a Bundle under fixed parameter
 * names, and exception text is cut to Firebase's length limit first. logEvent falls back to the
 * debug log while the App instance or its tracker does not exist yet.
 */
package com.zenvevo.AVTMobile.eventTrackers;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.zenvevo.AVTMobile.App;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Screen views, button presses and caught exceptions, sent to Firebase Analytics through
 * App.getTracker(). Before the app has a tracker they are only written to the log.
 */
public class AvtGoogleAnalitics {
    private static final String TAG = "AvtGoogleAnalitics";

    private static final String EVENT_BUTTON_PRESS = "button_press";
    private static final String EVENT_EXCEPTION = "app_exception";
    private static final String PARAM_LABEL = "label";
    private static final String PARAM_CLASS_NAME = "class_name";
    private static final String PARAM_DESCRIPTION = "description";

    // Firebase drops parameter values longer than this.
    private static final int MAX_PARAM_LENGTH = 100;

    /**
     * Nothing is sent without a label; the activity may be null.
     */
    public static void trackScreen(Activity activity, String label) {
        // Returns before building anything when there is no label.
        if (label == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, label);
        if (activity != null) {
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getClass().getSimpleName());
        }
        logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    public static void trackButtonPress(String label) {
        Bundle params = new Bundle();
        params.putString(PARAM_LABEL, label);
        logEvent(EVENT_BUTTON_PRESS, params);
    }

    public static void trackException(Throwable throwable, String className) {
        // The exception is always written to the error log, whether or not a tracker exists,
        // tagged with the class name or this class's tag when that is null.
        Log.e(className == null ? TAG : className, String.valueOf(throwable), throwable);
        Bundle params = new Bundle();
        // A 150-character description is cut to its first 100 characters; a null class name stays
        // null.
        params.putString(PARAM_CLASS_NAME, shorten(className));
        params.putString(PARAM_DESCRIPTION, shorten(String.valueOf(throwable)));
        logEvent(EVENT_EXCEPTION, params);
    }

    private static void logEvent(String event, Bundle params) {
        App app = App.getInstance();
        // App.getInstance() may still be null early in startup, which counts as having no tracker.
        FirebaseAnalytics tracker = app == null ? null : app.getTracker();
        if (tracker != null) {
            tracker.logEvent(event, params);
        } else {
            // Bundle's toString lists the parameters, so the event stays readable in the log.
            Log.d(TAG, event + " " + params);
        }
    }

    private static String shorten(String value) {
        return value != null && value.length() > MAX_PARAM_LENGTH ? value.substring(0, MAX_PARAM_LENGTH) : value;
    }
}
