/*
 * Stand-in for the OpenUDID library (not served by any registry): a small working replacement
 * with the members the app calls. It keeps one device id in the shared preferences file
 * "openudid_prefs" under "openudid", which App.getOpenUdid() reads directly.
 */
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;
import java.util.Locale;

public class OpenUDID_manager {
    private static final String PREF_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String openUdid;

    public static void sync(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String stored = preferences.getString(PREF_KEY, null);
        if (stored == null) {
            stored = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (stored == null || stored.isEmpty()) {
                stored = String.format(Locale.US, "%016x", new SecureRandom().nextLong());
            }
            preferences.edit().putString(PREF_KEY, stored).apply();
        }
        openUdid = stored;
    }

    public static String getOpenUDID() {
        return openUdid;
    }

    public static boolean isInitialized() {
        return openUdid != null;
    }
}
