// Plain stand-in for the SIP SDK: its logger, with a level and an optional log file, both kept in the SDK preferences.
package org.welrivel.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Levels: 1 errors, 2 and warnings, 3 and info, 4 and debug, 5 everything. When the file is on,
 * lines are appended to files/welrivel_sdk.log.
 */
public class Log {
    private static int level = 2;
    private static File file;

    public static void init(Context context) {
        PreferencesWrapper prefs = new PreferencesWrapper(context);
        level = prefs.getPreferenceIntegerValue("log_level", level);
        file = prefs.getPreferenceBooleanValue("log_use_file", false) ? logFile(context) : null;
    }

    public static void setLogLevel(Context context, int logLevel) {
        new PreferencesWrapper(context).setPreferenceIntegerValue("log_level", logLevel);
        level = logLevel;
    }

    public static void setUseFile(Context context, boolean useFile) {
        new PreferencesWrapper(context).setPreferenceBooleanValue("log_use_file", useFile);
        file = useFile ? logFile(context) : null;
    }

    public static void d(String tag, String msg) {
        if (level >= 4) {
            android.util.Log.d(tag, msg);
            toFile("D", tag, msg, null);
        }
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (level >= 2) {
            android.util.Log.w(tag, msg, tr);
            toFile("W", tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (level >= 1) {
            android.util.Log.e(tag, msg, tr);
            toFile("E", tag, msg, tr);
        }
    }

    private static File logFile(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), "welrivel_sdk.log");
    }

    private static synchronized void toFile(String lvl, String tag, String msg, Throwable tr) {
        if (file == null) return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(time + " " + lvl + "/" + tag + ": " + msg
                    + (tr != null ? "\n" + android.util.Log.getStackTraceString(tr) : "") + "\n");
        } catch (IOException e) {
            android.util.Log.w("welrivel.Log", "cannot write " + file, e);
        }
    }
}
