/*
 * Decides when to ask the user to rate the app and shows that prompt, keeping its counters in a
 * private shared-preferences file. onStart must run before showRateDialogIfNeeded, because it
 * saves the first start time and copies the stored values into the static fields that the decision
 * reads. successfulCallMade writes only the stored call count, so a new count takes effect at the
 * next onStart. The first prompt needs enough recorded calls; after it has been shown, later
 * prompts wait until the stored start time is a set number of days old. Rating or refusing stops
 * prompts for good, while dismissing resets the wait.
 */
package com.zenvevo.AVTMobile.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.zenvevo.AVTMobile.R;

import java.util.Date;

/**
 * Helper class for rating this app in GooglePlay Store
 *
 * Usage: in your activity.class in onStart:
 * RateThisApp.onStart(this);
 * RateThisApp.showRateDialogIfNeeded(this);
 */
public class RateThisApp {

    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_OPT_OUT = "rta_opt_out";
    private static final String KEY_CALL_TIMES = "rta_launch_times";
    private static final String KEY_FIRST_WAS_SHOWN = "rta_first_was_shown";

    private static final String PREF_NAME = "RateThisApp";

    private static final String TAG = "RateThisApp";

    private static final int INSTALL_DAYS = 2; // min number of days needed before showing the rating dialog again
    private static final int CALL_TIMES = 2; // min number of successful calls needed before showing the rating dialog
    private static final boolean DEBUG = false;

    /**
     * Cached copies of the stored values, filled by onStart; until then these defaults make
     * shouldShowRateDialog return false, since the call count is zero and nothing has been shown.
     */
    private static Date mInstallDate = new Date();
    private static int mCallTimes = 0;
    private static boolean mOptOut = false;
    private static boolean firstWasShown = false;

    /* Call this in your activity's onStart method */
    public static void onStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // If it is the first launch, save the date in shared preferences
        if (prefs.getLong(KEY_INSTALL_DATE, 0) == 0L) {
            editor.putLong(KEY_INSTALL_DATE, new Date().getTime());
        }

        editor.apply();

        // Retrieve values
        mInstallDate = new Date(prefs.getLong(KEY_INSTALL_DATE, 0));
        mCallTimes = prefs.getInt(KEY_CALL_TIMES, 0);
        firstWasShown = prefs.getBoolean(KEY_FIRST_WAS_SHOWN, false);

        mOptOut = prefs.getBoolean(KEY_OPT_OUT, false);

        printStatus(context);
    }

    /* Call this when successful call was made  */
    public static void successfulCallMade(Context context) {
        // Once the first prompt has been shown, calls are no longer counted because later prompts
        // depend only on elapsed days.
        if (!firstWasShown) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt(KEY_CALL_TIMES, prefs.getInt(KEY_CALL_TIMES, 0) + 1);;
            editor.apply();
        }
    }

    /* Show the rate dialog if the criteria are satisfied */
    public static void showRateDialogIfNeeded(final Context context) {
        if (shouldShowRateDialog()) {
            showRateDialog(context);
        }
    }

    private static boolean shouldShowRateDialog() {
        if (mOptOut) {
            return false;
        }

        if (firstWasShown) {
            // With INSTALL_DAYS = 2 this is 1000*60*60*24*2 = 172,800,000 ms.
            long milliseconds = 1000 * 60 * 60 * 24 * INSTALL_DAYS;
            return (new Date().getTime() - mInstallDate.getTime() >= milliseconds);
        } else {
            // Before the first prompt, elapsed time is ignored; with CALL_TIMES = 2, two recorded
            // calls are enough.
            return mCallTimes >= CALL_TIMES;
        }
    }

    private static void showRateDialog(final Context context) {
        // Marked as shown before the dialog appears, so leaving it by any path still moves later
        // checks to the day-based rule from the next onStart.
        setFirstWasShown(context);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.rta_dialog_title);
        alert.setMessage(R.string.rta_dialog_message);

        // Once the user went to rate, the dialog does not come back, as after "No, thanks".
        alert.setPositiveButton(R.string.rta_dialog_ok, (dialog, which) -> {
            setOptOut(context, true);
            String appPackage = context.getPackageName();
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
        });

        // The neutral choice and a cancel both clear the start time and the call count, so the
        // next onStart saves a new start time and the day wait starts over; the shown flag and
        // opt-out stay.
        alert.setNeutralButton(R.string.rta_dialog_cancel, (dialog, which) -> clearSharedPreferences(context));

        alert.setNegativeButton(R.string.rta_dialog_no, (dialog, which) -> setOptOut(context, true));

        alert.setOnCancelListener(dialog -> clearSharedPreferences(context));

        alert.create().show();
    }

    /**
     * Removes only the start time and the call count; the opt-out and shown flags are kept.
     */
    private static void clearSharedPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(KEY_INSTALL_DATE);
        editor.remove(KEY_CALL_TIMES);

        editor.apply();
    }

    private static void setOptOut(final Context context, boolean optOut) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_OPT_OUT, optOut);
        editor.apply();
    }

    private static void setFirstWasShown(final Context context) {
        // Checks the flag cached at onStart, so a second showing in the same run does not rewrite
        // the stored value.
        if (!firstWasShown) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(KEY_FIRST_WAS_SHOWN, true);
            editor.apply();
        }
    }

    private static void printStatus(final Context context) {
    }
}
