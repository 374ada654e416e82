// Plain stand-in for the SIP SDK: the engine service. There is no SIP or RTP here: accounts are
// registered, and calls ring, connect, hold and end, in memory, and every step is reported to
// AbtoPhone through the Messenger events its handler reads.
package org.welrivel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.welrivel.api.AbtoPhoneMediaQuality;
import org.welrivel.api.ISipService;
import org.welrivel.api.MediaState;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.sdk.AbtoApplicationInterface;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnCallHeldListener.HoldState;
import org.welrivel.sdk.OnInitializeListener.InitializeState;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesWrapper;
import org.welrivel.utils.codec.Codec;

/**
 * An outgoing call gets its id at once (SET_CALL_ID), the far end rings (180) after RING_DELAY_MS
 * and answers after ANSWER_DELAY_MS more; it lasts until hangup. A REGISTER takes
 * REGISTER_DELAY_MS. The service runs in the app's process (see ISipService).
 */
public class ABTOSipService extends Service {
    private static final String THIS_FILE = "ABTOSipService";
    public static final long REGISTER_DELAY_MS = 200;
    public static final long RING_DELAY_MS = 500;
    public static final long ANSWER_DELAY_MS = 3000;
    /** False for a far end that answers without reporting ringing (no 180), as some gateways do. */
    public static volatile boolean farEndRings = true;

    /** Engine-side record of a call. */
    private static class Call {
        final SipCallSession session;
        final String remoteContact;
        final SipProfile account;
        final long startDate = System.currentTimeMillis();
        long connectedAt;
        boolean held;

        Call(SipCallSession session, String remoteContact, SipProfile account) {
            this.session = session;
            this.remoteContact = remoteContact;
            this.account = account;
        }
    }

    private final Object registerToken = new Object();
    private final List<Messenger> messengers = new ArrayList<>();
    private final Map<Long, SipProfile> registered = new LinkedHashMap<>();
    private final List<Call> calls = new ArrayList<>();
    private final SparseArray<Float> txLevels = new SparseArray<>();
    private final SparseArray<Float> rxLevels = new SparseArray<>();
    private Handler handler;
    private AudioManager audioManager;
    private boolean created;
    private int nextCallId = 0;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = activeNetwork();
            Bundle b = new Bundle();
            b.putBoolean(AbtoPhone.NETWORK_CONNECTED, info != null && info.isConnected());
            b.putString(AbtoPhone.NETWORK_TYPE, info != null ? info.getTypeName() : "");
            send(AbtoPhone.ON_NETWORK_EVENT, b);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(networkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(networkReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startIfAsked(intent);
        return intent != null && intent.getBooleanExtra("SERVICE_START_STICKY", false) ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        startIfAsked(intent);
        return binder;
    }

    @Override
    public void onDestroy() {
        stopStack();
        unregisterReceiver(networkReceiver);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startIfAsked(Intent intent) {
        if (intent != null && intent.getBooleanExtra("startSip", false)) {
            startStack();
        }
    }

    // ---- events to AbtoPhone

    private void send(int what, Bundle data) {
        for (Iterator<Messenger> it = messengers.iterator(); it.hasNext(); ) {
            Message msg = Message.obtain(null, what);
            msg.setData(new Bundle(data));
            try {
                it.next().send(msg);
            } catch (RemoteException e) {
                it.remove();
            }
        }
    }

    private void sendMediaState(HoldState state) {
        Bundle b = new Bundle();
        b.putInt(AbtoPhone.HOLD_STATUS, state.getValue());
        b.putInt(AbtoPhone.LOCAL_WND_ID, -1);
        b.putInt(AbtoPhone.REMOTE_WND_ID, -1);
        send(AbtoPhone.ON_MEDIA_STATE, b);
    }

    private void sendCallError(String remoteContact, int code, String text) {
        Bundle b = new Bundle();
        b.putString(AbtoPhone.REMOTE_CONTACT, remoteContact);
        b.putInt(AbtoPhone.CODE, code);
        b.putString(AbtoPhone.MESSAGE, text);
        send(AbtoPhone.ON_CALL_ERROR, b);
    }

    // ---- stack

    private void startStack() {
        if (created) return;
        created = true;
        int port = new PreferencesWrapper(this).getPreferenceIntegerValue("sip_port", 0);
        Log.d(THIS_FILE, "SIP stack started, local port " + (port == 0 ? "any" : String.valueOf(port)));
        Bundle b = new Bundle();
        b.putInt("init_state", InitializeState.SUCCESS.getValue());
        b.putString(AbtoPhone.MESSAGE, "Initialization success");
        send(AbtoPhone.ON_INITIALIZE, b);
    }

    /** Ends every call and drops every registration, as destroying the stack does. */
    private void stopStack() {
        for (Call call : new ArrayList<>(calls)) {
            endCall(call, 503, "Service Unavailable");
        }
        unregisterAll();
        created = false;
    }

    private ContentProvider db() {
        SipManager.initializeSipManagerAuthority(getApplicationContext());
        return ((AbtoApplicationInterface) getApplication()).getContentProvider();
    }

    private NetworkInfo activeNetwork() {
        return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    // ---- accounts

    private void registerAll() {
        Cursor c = db().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
        if (c == null) return;
        try {
            while (c.moveToNext()) {
                final SipProfile account = new SipProfile(c);
                handler.postAtTime(() -> register(account), registerToken,
                        SystemClock.uptimeMillis() + REGISTER_DELAY_MS);
            }
        } finally {
            c.close();
        }
    }

    private void register(SipProfile account) {
        Bundle b = new Bundle();
        b.putLong(AbtoPhone.ACCOUNT_ID, account.id);
        NetworkInfo network = activeNetwork();
        int failure = 0;
        String text = null;
        if (!created) {
            failure = 503;
            text = "SIP stack not started";
        } else if (network == null || !network.isConnected()) {
            failure = 503;
            text = "Network unreachable";
        } else if (isEmpty(account.username) || isEmpty(account.password)) {
            failure = 401;
            text = "Unauthorized";
        }
        if (failure != 0) {
            registered.remove(account.id);
            b.putInt(AbtoPhone.STATUS_CODE, failure);
            b.putString(AbtoPhone.STATUS_TEXT, text);
            send(AbtoPhone.ON_REGISTRATION_FAILED, b);
            return;
        }
        registered.put(account.id, account);
        Log.d(THIS_FILE, "registered " + account.acc_id);
        send(AbtoPhone.ON_REGISTERED, b);
    }

    private void unregister(long accountId) {
        if (registered.remove(accountId) == null) return;
        Bundle b = new Bundle();
        b.putLong(AbtoPhone.ACCOUNT_ID, accountId);
        send(AbtoPhone.ON_UNREGISTERED, b);
    }

    private void unregisterAll() {
        handler.removeCallbacksAndMessages(registerToken);
        for (Long id : new ArrayList<>(registered.keySet())) {
            unregister(id);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // ---- calls

    private Call findCall(int callId) {
        for (Call call : calls) {
            if (call.session.getCallId() == callId) return call;
        }
        return null;
    }

    /** The audio codec offered first: the highest priority above 0 (1 when not configured). */
    private Codec audioCodec() {
        PreferencesWrapper prefs = new PreferencesWrapper(this);
        Codec best = null;
        int bestPriority = 0;
        for (Codec codec : Codec.values()) {
            int priority = prefs.getPreferenceIntegerValue(codec.priorityKey(), 1);
            if (!codec.isVideo() && priority > bestPriority) {
                best = codec;
                bestPriority = priority;
            }
        }
        return best;
    }

    private void makeCall(String destination, long accountId) {
        SipProfile account = registered.get(accountId);
        SipUri.ParsedSipContactInfos target = SipUri.parseSipContact(destination);
        if (target.scheme.isEmpty()) target.scheme = "sip";
        if (target.domain.isEmpty() && account != null) target.domain = account.getSipDomain();
        String remoteContact = target.toString(false);
        Codec codec = audioCodec();
        if (!created || account == null) {
            sendCallError(remoteContact, 403, "Account not registered");
            return;
        }
        if (target.userName.isEmpty()) {
            sendCallError(remoteContact, 484, "Address Incomplete");
            return;
        }
        if (codec == null) {
            sendCallError(remoteContact, 488, "Not Acceptable Here");
            return;
        }
        final Call call = new Call(new SipCallSession(nextCallId++, false), remoteContact, account);
        calls.add(call);
        Log.d(THIS_FILE, "call " + call.session.getCallId() + " to " + remoteContact + ", audio " + codec.name());
        Bundle b = new Bundle();
        b.putInt(AbtoPhone.CALL_ID, call.session.getCallId());
        send(AbtoPhone.SET_CALL_ID, b);
        handler.postDelayed(() -> ring(call), RING_DELAY_MS);
    }

    private void ring(final Call call) {
        if (call.session.getState() != SipCallSession.STATE_CALLING) return;
        call.session.setState(SipCallSession.STATE_EARLY);
        Bundle b = new Bundle();
        b.putLong(AbtoPhone.ACCOUNT_ID, call.account.id);
        b.putInt(AbtoPhone.STATUS_CODE, 180);
        if (farEndRings) send(AbtoPhone.ON_REMOTE_ALLERTING, b);
        handler.postDelayed(() -> answered(call), ANSWER_DELAY_MS);
    }

    private void answered(Call call) {
        if (call.session.getState() != SipCallSession.STATE_EARLY) return;
        call.session.setState(SipCallSession.STATE_CONFIRMED);
        call.connectedAt = SystemClock.elapsedRealtime();
        Bundle b = new Bundle();
        b.putInt(AbtoPhone.CALL_ID, call.session.getCallId());
        b.putString(AbtoPhone.REMOTE_CONTACT, call.remoteContact);
        send(AbtoPhone.CONFIRMED, b);
        sendMediaState(HoldState.ACTIVE);
    }

    /** Writes the call log row (duration in seconds from answer to end) and reports the end. */
    private void endCall(Call call, int code, String text) {
        boolean answered = call.session.getState() == SipCallSession.STATE_CONFIRMED;
        call.session.setState(SipCallSession.STATE_DISCONNECTED);
        calls.remove(call);
        long duration = answered ? (SystemClock.elapsedRealtime() - call.connectedAt) / 1000 : 0;
        ContentValues cv = new ContentValues();
        cv.put("number", call.remoteContact);
        cv.put("date", call.startDate);
        cv.put("duration", duration);
        cv.put("type", android.provider.CallLog.Calls.OUTGOING_TYPE);
        cv.put("account_id", call.account.acc_id);
        cv.put("status_code", code);
        cv.put("status_text", text);
        Uri row = db().insert(SipManager.CALLLOG_URI, cv);
        long callLogId = row == null ? -1 : ContentUris.parseId(row);
        Log.d(THIS_FILE, "call " + call.session.getCallId() + " ended " + code + " after " + duration + " s");

        Bundle b = new Bundle();
        b.putInt(AbtoPhone.CALL_LOG_ID, (int) callLogId);
        b.putInt(AbtoPhone.CALL_ID, call.session.getCallId());
        b.putInt(AbtoPhone.CODE, code);
        b.putString(AbtoPhone.REMOTE_CONTACT, call.remoteContact);
        send(AbtoPhone.DISCONNECTED, b);
        sendBroadcast(new Intent(AbtoPhone.ACTION_CALL_LOG_ADDED).setPackage(getPackageName())
                .putExtra(AbtoPhone.CALL_LOG_ID, callLogId));
    }

    /** Code 0: 200 for an answered call (BYE), 487 for one still ringing (CANCEL). */
    private void hangup(int callId, int code) {
        Call call = findCall(callId);
        if (call == null) return;
        boolean answered = call.session.getState() == SipCallSession.STATE_CONFIRMED;
        if (code == 0) code = answered ? 200 : 487;
        endCall(call, code, answered ? "Normal call clearing" : "Request Terminated");
    }

    /** Hold and resume need an answered call; otherwise the media state reports ERROR. */
    private void setHold(int callId, boolean hold) {
        Call call = findCall(callId);
        if (call == null) return;
        if (call.session.getState() != SipCallSession.STATE_CONFIRMED) {
            sendMediaState(HoldState.ERROR);
            return;
        }
        call.held = hold;
        sendMediaState(hold ? HoldState.LOCAL_HOLD : HoldState.ACTIVE);
    }

    /** Tone codes are Android key codes: 7..16 '0'..'9', 17 '*', 18 '#', 29..32 'A'..'D', 34 'F' (flash). */
    private static char dtmfChar(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) return (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
        if (keyCode == KeyEvent.KEYCODE_STAR) return '*';
        if (keyCode == KeyEvent.KEYCODE_POUND) return '#';
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_D) return (char) ('A' + keyCode - KeyEvent.KEYCODE_A);
        if (keyCode == KeyEvent.KEYCODE_F) return 'F';
        return 0;
    }

    private static void unsupported(String what) {
        Log.w(THIS_FILE, what + " is not available in the stand-in engine");
    }

    // ---- video windows (no video in the stand-in engine)

    public static void startVideoPreview(int windowId, Surface surface) {
        unsupported("video preview");
    }

    public static void setVideoWindow(int windowId, Surface surface) {
        unsupported("video window");
    }

    public static void setVideoWindow(int callId, SurfaceView view, boolean local) {
        unsupported("video window");
    }

    // ---- the interface AbtoPhone calls

    private final ISipService.Stub binder = new ISipService.Stub() {
        @Override
        public void addMessenger(Intent intent) {
            Messenger messenger = intent.getParcelableExtra("EXTRA_MESSENGER");
            if (messenger != null && !messengers.contains(messenger)) messengers.add(messenger);
        }

        @Override
        public boolean isCreated() {
            return created;
        }

        @Override
        public void sipStop() {
            stopStack();
        }

        @Override
        public void sipStart() {
            startStack();
        }

        @Override
        public void createTransports() {
            // No SIP transport is opened in this stub. The SDK's engine creates its UDP, TCP or
            // TLS transports here.
            Log.d(THIS_FILE, "transports: none needed, the stand-in engine sends no SIP");
        }

        @Override
        public void forceStopService() {
            stopStack();
            stopSelf();
        }

        @Override
        public void addAllAccounts() {
            registerAll();
        }

        @Override
        public void removeAllAccounts() {
            unregisterAll();
        }

        @Override
        public void removeAccount(long accountId) {
            unregister(accountId);
        }

        @Override
        public void makeCall(String destination, long accountId) {
            ABTOSipService.this.makeCall(destination, accountId);
        }

        /** Options ask for video, which the stand-in engine does not carry: an audio call is made. */
        @Override
        public void makeCallWithOptions(String destination, long accountId, Bundle options) {
            ABTOSipService.this.makeCall(destination, accountId);
        }

        @Override
        public SipCallSession[] getCalls() {
            SipCallSession[] sessions = new SipCallSession[calls.size()];
            for (int i = 0; i < sessions.length; i++) sessions[i] = calls.get(i).session;
            return sessions;
        }

        @Override
        public void answer(int callId, int code, boolean video) {
            // No incoming call is ever answered in this stub: it only logs. The SDK's engine
            // answers the ringing call and reports it through CONFIRMED.
            unsupported("incoming call");
        }

        @Override
        public void hangup(int callId, int code) {
            ABTOSipService.this.hangup(callId, code);
        }

        @Override
        public void hold(int callId) {
            setHold(callId, true);
        }

        @Override
        public void reinvite(int callId, boolean unhold) {
            Call call = findCall(callId);
            if (call != null) setHold(callId, !unhold && call.held);
        }

        @Override
        public void callUpdate(int callId, boolean video, boolean audio) {
            unsupported("call update");
        }

        @Override
        public void updateCallOptions(int callId, Bundle options) {
            unsupported("call options");
        }

        @Override
        public void xfer(int callId, String destination) {
            // Transfer only logs in this stub, so no transfer events follow. The SDK's engine
            // transfers the call to the destination and reports progress through the transfer
            // listener.
            unsupported("call transfer");
        }

        @Override
        public void sendDtmf(int callId, int keyCode) {
            // The tone is only logged in this stub, and nothing reaches the far end. The SDK's
            // engine sends it on the call's media or signalling.
            Call call = findCall(callId);
            char tone = dtmfChar(keyCode);
            if (call != null && call.session.isOngoing() && tone != 0) {
                Log.d(THIS_FILE, "DTMF '" + tone + "' on call " + callId);
            }
        }

        @Override
        public void setMicrophoneMute(boolean on) {
            audioManager.setMicrophoneMute(on);
        }

        @Override
        public void setSpeakerphoneOn(boolean on) {
            audioManager.setSpeakerphoneOn(on);
        }

        @Override
        public void setBluetoothOn(boolean on) {
            if (on) {
                audioManager.startBluetoothSco();
            } else {
                audioManager.stopBluetoothSco();
            }
            audioManager.setBluetoothScoOn(on);
        }

        @Override
        public MediaState getCurrentMediaState() {
            return new MediaState(audioManager.isBluetoothScoOn());
        }

        @Override
        public void confAdjustTxLevel(int port, float level) {
            txLevels.put(port, level);
        }

        @Override
        public void confAdjustRxLevel(int port, float level) {
            rxLevels.put(port, level);
        }

        @Override
        public float confGetTxLevel(int port) {
            return txLevels.get(port, 1f);
        }

        @Override
        public float confGetRxLevel(int port) {
            return rxLevels.get(port, 1f);
        }

        @Override
        public void playWaveFile(String file, int callId, int way) {
            // Nothing is played in this stub, so the play-finished callback never fires. The SDK's
            // engine plays the file into the call.
            unsupported("file playback");
        }

        /** Nothing is ever played, so there is nothing to stop. */
        @Override
        public void stopWaveFile(int callId) {
        }

        @Override
        public void startRecording(int callId, String file) {
            // Nothing is recorded in this stub and no file is written. The SDK's engine records
            // the call's audio to the given file.
            unsupported("call recording");
        }

        @Override
        public void stopRecording(int callId) {
        }

        @Override
        public void sendMessage(String destination, String message, long accountId) {
            // No SIP MESSAGE is sent in this stub, so no status callback ever follows. The SDK's
            // engine sends the text to the destination.
            unsupported("text messages");
        }

        @Override
        public void sendNotify(String destination, String content, long accountId, String event) {
            unsupported("NOTIFY");
        }

        @Override
        public void addBuddy(String uri) {
            unsupported("presence");
        }

        @Override
        public void removeBuddy(String uri) {
            unsupported("presence");
        }

        @Override
        public void setPresence(int status, String statusText, long accountId) {
            unsupported("presence");
        }

        @Override
        public void rotateVideo(int callId, boolean preview, int degrees) {
            unsupported("video");
        }

        @Override
        public boolean switchCameraToFront(int windowId, boolean front) {
            unsupported("video");
            return false;
        }

        @Override
        public void setSendingRtpVideo(int callId, boolean on) {
            unsupported("video");
        }

        @Override
        public void setSendingRtpAudio(int callId, boolean on) {
            unsupported("RTP control");
        }

        @Override
        public void setVideoMuteOn(int callId, boolean mute) {
            unsupported("video");
        }

        @Override
        public AbtoPhoneMediaQuality readCallMediaQuality(int callId, boolean full) {
            // This stub always returns null instead of call statistics, so a caller that reads the
            // result must handle null.
            unsupported("media statistics");
            return null;
        }

        @Override
        public void zrtpSASVerified(int callId) {
            unsupported("ZRTP");
        }

        @Override
        public void zrtpSASRevoke(int callId) {
            unsupported("ZRTP");
        }
    };
}
