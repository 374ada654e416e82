// Plain stand-in for the SIP SDK: a text message row of the SDK database.
package org.welrivel.api;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SipMessage {
    public static Uri MESSAGE_URI;
    public static Uri MESSAGE_ID_URI_BASE;

    private final String fullFrom;
    private final String to;
    private final long date;

    public static void initializeSipManagerAuthority(Context context) {
        SipManager.initializeSipManagerAuthority(context);
    }

    public SipMessage(Cursor c) {
        fullFrom = c.getString(c.getColumnIndexOrThrow("full_sender"));
        to = c.getString(c.getColumnIndexOrThrow("receiver"));
        date = c.getLong(c.getColumnIndexOrThrow("date"));
    }

    public String getFullFrom() {
        return fullFrom;
    }

    public String getTo() {
        return to;
    }

    public long getDate() {
        return date;
    }
}
