// Plain stand-in for the SIP SDK: the SDK database URIs (call log) and presence states.
package org.welrivel.api;

import android.content.Context;
import android.net.Uri;

/**
 * The SDK database authority is derived from the app's package; initializing it here sets the
 * URIs of SipManager, SipProfile and SipMessage together.
 */
public class SipManager {
    public enum PresenceStatus {
        UNKNOWN,
        ONLINE,
        OFFLINE,
        BUSY,
        AWAY
    }

    public static Uri CALLLOG_URI;
    public static Uri CALLLOG_ID_URI_BASE;

    public static void initializeSipManagerAuthority(Context context) {
        Uri base = Uri.parse("content://" + context.getPackageName() + ".welrivel.db");
        CALLLOG_URI = Uri.withAppendedPath(base, "calllogs");
        CALLLOG_ID_URI_BASE = CALLLOG_URI;
        SipProfile.ACCOUNT_URI = Uri.withAppendedPath(base, "accounts");
        SipMessage.MESSAGE_URI = Uri.withAppendedPath(base, "messages");
        SipMessage.MESSAGE_ID_URI_BASE = SipMessage.MESSAGE_URI;
    }
}
