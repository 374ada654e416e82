// Plain stand-in for the SIP SDK: the SDK's own settings, kept in a private SharedPreferences file.
package org.welrivel.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesWrapper {
    private final SharedPreferences prefs;

    public PreferencesWrapper(Context context) {
        prefs = context.getSharedPreferences("welrivel_sdk", Context.MODE_PRIVATE);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setPreferenceFloatValue(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    public void setPreferenceIntegerValue(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int getPreferenceIntegerValue(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }
}
