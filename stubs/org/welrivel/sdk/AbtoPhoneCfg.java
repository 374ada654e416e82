// Plain stand-in for the SIP SDK: the engine configuration (codecs, SIP port, accounts).
package org.welrivel.sdk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.welrivel.api.SipProfile;
import org.welrivel.db.DBProvider;
import org.welrivel.utils.PreferencesWrapper;
import org.welrivel.utils.codec.Codec;

/**
 * Settings are written through to the SDK preferences, where the stand-in service reads them;
 * accounts are rows of the SDK database.
 */
public class AbtoPhoneCfg {
    public enum SignalingTransportType {
        UDP(1),
        TCP(2),
        TLS(3);

        private final int value;

        SignalingTransportType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static SignalingTransportType getTypeByValue(int value) {
            for (SignalingTransportType t : values()) {
                if (t.value == value) return t;
            }
            return null;
        }
    }

    private final Context context;
    private final PreferencesWrapper prefs;

    public AbtoPhoneCfg(Context context) {
        this.context = context;
        this.prefs = new PreferencesWrapper(context);
    }

    /** Priority 0 disables the codec; among the rest the highest priority is offered first. */
    public void setCodecPriority(Codec codec, short priority) {
        prefs.setPreferenceIntegerValue(codec.priorityKey(), priority);
    }

    /** 0 lets the stack pick the local port. */
    public void setSipPort(int port) {
        prefs.setPreferenceIntegerValue("sip_port", port);
    }

    public boolean isVideoCallEnabled() {
        return prefs.getPreferenceBooleanValue("video_call_enabled", false);
    }

    public PreferencesWrapper getConfigService() {
        return prefs;
    }

    public SipProfile getAccount(long accountId) {
        return SipProfile.getProfileFromDbId(context, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
    }

    /**
     * Adds the SIP account user@domain, or updates its password and transport if it is already
     * stored, and returns its id. register() then registers every stored account.
     */
    public long addAccount(String domain, String user, String password, SignalingTransportType transport) {
        String accId = "<sip:" + user + "@" + domain + ">";
        ContentValues cv = new ContentValues();
        cv.put("acc_id", accId);
        cv.put("reg_uri", "sip:" + domain);
        cv.put("username", user);
        cv.put("password", password);
        cv.put("transport", transport.getValue());
        SipProfile.initializeSipManagerAuthority(context.getApplicationContext());
        ContentProvider db = ((AbtoApplicationInterface) context.getApplicationContext()).getContentProvider();
        Cursor c = db.query(SipProfile.ACCOUNT_URI, new String[]{"_id"}, "acc_id=?", new String[]{accId}, null);
        try {
            if (c.moveToFirst()) {
                long id = c.getLong(0);
                db.update(SipProfile.ACCOUNT_URI, cv, "_id=?", new String[]{String.valueOf(id)});
                return id;
            }
        } finally {
            c.close();
        }
        return ContentUris.parseId(db.insert(SipProfile.ACCOUNT_URI, cv));
    }

    /** Nothing is held open: every setting is written through when it is set. */
    public void onDestroy() {
    }
}
