// Plain stand-in for the SIP SDK: a SIP account row of the SDK database.
package org.welrivel.api;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.welrivel.sdk.AbtoApplicationInterface;

public class SipProfile {
    public static Uri ACCOUNT_URI;

    public long id = -1;
    /** e.g. "<sip:user@domain>" */
    public String acc_id;
    /** e.g. "sip:domain" */
    public String reg_uri;
    public String username;
    public String password;
    /** AbtoPhoneCfg.SignalingTransportType value */
    public int transport;

    public static void initializeSipManagerAuthority(Context context) {
        SipManager.initializeSipManagerAuthority(context);
    }

    /** Reads the columns present in the cursor's current row. */
    public SipProfile(Cursor c) {
        int i;
        if ((i = c.getColumnIndex("_id")) >= 0) id = c.getLong(i);
        if ((i = c.getColumnIndex("acc_id")) >= 0) acc_id = c.getString(i);
        if ((i = c.getColumnIndex("reg_uri")) >= 0) reg_uri = c.getString(i);
        if ((i = c.getColumnIndex("username")) >= 0) username = c.getString(i);
        if ((i = c.getColumnIndex("password")) >= 0) password = c.getString(i);
        if ((i = c.getColumnIndex("transport")) >= 0) transport = c.getInt(i);
    }

    /** The domain of the registration URI. */
    public String getSipDomain() {
        return SipUri.parseSipUri(reg_uri).domain;
    }

    /** The stored account with this id, or null. */
    public static SipProfile getProfileFromDbId(Context context, long id, String[] projection) {
        initializeSipManagerAuthority(context.getApplicationContext());
        Cursor c = ((AbtoApplicationInterface) context.getApplicationContext()).getContentProvider()
                .query(ACCOUNT_URI, projection, "_id=?", new String[]{String.valueOf(id)}, null);
        if (c == null) return null;
        try {
            return c.moveToFirst() ? new SipProfile(c) : null;
        } finally {
            c.close();
        }
    }
}
