/*
 * Wraps a bound SIP service behind one phone object for the app. Calls, messages, recording and
 * video control go through the service's ISipService binder, and call, account, message and
 * call-log rows are read from the app's content provider. Events come back as Messages to
 * mMessenger; mHandler updates the shared state (the tracked call id, hold flags, video window
 * ids) and then calls whichever listener is set. Obtain an instance from init(), register
 * listeners, then call initialize(); nearly every call method does nothing until
 * onServiceConnected has stored the binder.
 */
package org.welrivel.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.welrivel.api.AbtoPhoneMediaQuality;
import org.welrivel.api.ISipService;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.jni.pjsua;
import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesWrapper;

public class AbtoPhone {
    /**
     * Call-state codes, used as message ids in mHandler's switch alongside the ON_* ids below;
     * each id must match what the service sends.
     */
    public static final int INCOMING = 0;
    public static final int CONFIRMED = 1;
    public static final int DISCONNECTED = 2;
    /**
     * Returned by the call-id lookups when no call is tracked. The account lookups and getCallLog
     * also reuse it as the "no account" value -1.
     */
    public static final int INVALID_CALL_ID = -1;
    private static final String THIS_FILE = "AbtoPhone";
    private static final boolean DEBUG = false;
    // Messages id for handler
    public static final int ON_INITIALIZE = 8;
    public static final int ON_REGISTERED = 4;
    public static final int ON_UNREGISTERED = 5;
    public static final int ON_REGISTRATION_FAILED = 6;
    public static final int ON_PAGER = 7;
    public static final int ON_SIP_RESTARTED = 9;
    public static final int ON_NETWORK_EVENT = 10;
    public static final int ON_PLAY_FINISHED = 11;
    public static final int ON_CALL_ERROR = 13;
    public static final int ON_DTMF_RECEIVED = 14;
    public static final int ON_REMOTE_ALLERTING = 12;
    public static final int ON_VIDEO_FMT_CHANGED= 25;
    public static final int ON_CALL_TRANSFER_STATUS = 18;
    public static final int ON_MEDIA_STATE = 3;
    public static final int SET_CALL_ID = 15;
    public static final int ON_BUDDY_STATE = 16;
    public static final int ON_PAGER_STATUS = 17;
    public static final int ON_ZRTP_SHOW_SAS = 19;
    public static final int ON_MWI_INFO = 20;
    public static final int ON_ZRTP_ERROR = 21;
    public static final int ON_ZRTP_SECURE_STATE = 22;
    public static final int ON_SIP_NOTIFY_EVENT = 23;
    public static final int ON_CALL_TRANSFER_REQUEST = 24;
    public static final String IS_SECURE = "is_secure";
    // Messages about call session
    public static final String CALL_LOG_ID = "call_log_id";
    public static final String CALL_ID = "call_id";
    public static final String ACCOUNT_ID = "acc_id";
    public static final String HOLD_STATUS = "is_held";
    public static final String REMOTE_CONTACT = "remote_contact";
    public static final String LOCAL_WND_ID = "localWndId";
    public static final String REMOTE_WND_ID = "remoteWndId";
    // Messages about network state
    public static final String NETWORK_CONNECTED = "is_connected";
    public static final String NETWORK_TYPE = "network_type";
    // Messages about pager status
    public static final String STATUS_TEXT = "status_text";
    public static final String CODE = "code";
    public static final String EXPIRES = "status_text";
    public static final String MESSAGE = "message";
    public static final String STATUS_CODE = "status_code";
    public static final String DTMF_TONE = "tone_digit";
    public static final String ZRTP_SAS = "zrtp_sas";
    public static final String ZRTP_SAS_VERIFIED = "zrtp_sasi_verified";
    public static final String ZRTP_ERROR_CODE = "zrtp_error_code";
    public static final String ZRTP_ERROR_SUBCODE = "zrtp_error_subcode";
    public static final String ZRTP_SECURE_STATE = "zrtp_secure_state";
    public static final String MIME = "mime";
    public static final String SIP_PACKET = "sipPacket";
    public static final String FMT_WIDTH = "fmt_width";
    public static final String FMT_HEIGHT = "fmt_height";
    /**
     * Broadcast action string names, declared for other code to use.
     */
    public static final String ACTION_SHUT_DOWN = "org.welrivel.action.ACTION_SHUT_DOWN";
    public static final String ACTION_REFRESH_CAPTURE = "org.welrivel.action.ACTION_REFRESH_CAPTURE";

    
    /**
     * Broadcast action that init() listens for through CallLogReceiver, which hands the row id to
     * the call-log listener.
     */
    public static final String ACTION_CALL_LOG_ADDED = "org.welrivel.calllog.ACTION_CALL_LOG_ADDED";

    /**
     * Regex for a destination of the form optional quoted display name, optional angle brackets,
     * then scheme sip, sips or tel, a user part and a host part; getUnreadedMessages only queries
     * when a buddy string matches it.
     */
    public static final String DESTINATION_PATTERN = "^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?(sip(?:s)?|tel):([^@]+)@([^>]+)(?:>)?$";
    /**
     * Selects where playFile plays a wave file; getValue is the number passed to the service.
     * BOTH's 3 is the sum of LOCAL's 1 and REMOTE's 2.
     */
    public static enum PlayFileWay {
        LOCAL(1),
        REMOTE(2),
        BOTH(3);

        private int value;

        private PlayFileWay(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    };

    /**
     * Video rotation passed to rotateVideo in degrees; ROTATION_270 is sent as -90, a quarter turn
     * the other way.
     */
    public enum Rotation {
        ROTATION_0(0),
        ROTATION_90(90),
        ROTATION_180(180),
        ROTATION_270(-90);

        public int getValue() {
            return val;
        }

        private int val;

        Rotation(int val) {
            this.val = val;
        }
    }

    /**
     * Static, so it is shared by every AbtoPhone; each construction overwrites it and getContext
     * returns the latest.
     */
    private static Context mContext;
    private ISipService mService=null;
    /**
     * Created lazily by getExecutor; it runs tasks on a shared background HandlerThread.
     */
    private AbtoPhoneExecutor mExecutor;
    /**
     * Static, so all executors share one thread; createLooper starts it on first use.
     */
    private static HandlerThread executorThread;
    private OnInitializeListener mInitializeListener = null;
    private OnIncomingCallListener mIncomingCallListener = null;
    private OnCallConnectedListener mCallConnectedListener = null;
    private OnCallDisconnectedListener mCallDisconnectedListener = null;
    private OnCallHeldListener mOnCallHeldListener = null;
    private OnRegistrationListener mRegistrationListener = null;
    private OnTextMessageListener mInMessageListener = null;
    private OnTextMessageStatusListener mTextMessageStatusListener = null;
    private OnNetworkEventListener mNetworkEventListener = null;
    private OnPlayFinishedListener mPlayFinishedListener = null;
    private OnRemoteAlertingListener mRemoteAlertingListener = null;
    private OnCallErrorListener mCallErrorListener = null;
    private OnToneReceivedListener mToneReceivedListener = null;
    private OnCallLogAddedListener mCallLogAddedListener = null;
    private OnPresenceListener mPresenceListener = null;
    private OnCallTransferListener mCallTransferListener = null;
    private OnZRTPEventHandler mZrtpEventHandler = null;
    private OnMwiEventListener mMwiEventListener = null;
    private OnNotifyEventListener mNotifyEventListener = null;
    private OnVideoEventListener mVideoEventListener = null;
    /**
     * Wraps configuration and accounts; built in the constructor and released in destroy.
     */
    private AbtoPhoneCfg mCfg = null;
    /**
     * Set from the hold status in ON_MEDIA_STATE and cleared on unhold or disconnect.
     */
    private boolean isLocalHold = false;
    /**
     * True while a media-state update reported a local or remote hold. The next non-held update
     * uses it to send a single unhold callback.
     */
    private boolean isHold = false;
    /**
     * Keeps startRecording and stopRecording from running twice in a row.
     */
    private boolean isRecording = false;
    /**
     * Set by hangUp so the DISCONNECTED handler can mark the matching call-log row as ended
     * locally, then cleared.
     */
    private boolean isLocalHangUp = false;
    private boolean mBound = false;
    private int callId = INVALID_CALL_ID;
    private boolean isVideoMute = false; // is video muted?

    /**
     * Video window ids from the last ON_MEDIA_STATE; -1 means none. The surface listeners only
     * reach the service while these are set.
     */
    private int localWindowId = -1;
    private int remoteWindowId = -1;

    /**
     * Values given to pjsua.set_media_protection_callback. They are applied at once if the stack
     * exists, otherwise when initialization succeeds.
     */
    private long protect_callback = 0;
    private long unprotect_callback = 0;

    /**
     * Per-call hold toggle used by holdRetriveCall; an entry is deleted when its call disconnects.
     */
    private SparseBooleanArray callHoldStatus = new SparseBooleanArray();
    private SurfaceView capturer;
    private ViewGroup capturerParent;
    /**
     * Weak references to the views the app passed in. The video windows can be re-attached on
     * later media-state updates without keeping the views alive.
     */
    private WeakReference<View> capturerView;
    private SurfaceView renderer;
    private ViewGroup rendererParent;
    private WeakReference<View> rendererView;
    /**
     * Local-side bridge: a ready surface starts the camera preview for localWindowId, and a reset
     * passes null to stop it. Both do nothing while no window id is known.
     */
    private final SurfaceReadyListener sdkLocalSurfaceListener = new SurfaceReadyListener() {
        @Override
        public void OnSurfaceReady(Surface surface) {
            if (localWindowId != -1) {
                ABTOSipService.startVideoPreview(localWindowId, surface);
            }
        }

        @Override
        public void OnSurfaceUnavailable(View view) {
        }

        @Override
        public void OnSurfaceReset() {
            if (localWindowId != -1) {
                // Local surface destroyed
                ABTOSipService.startVideoPreview(localWindowId, null);
            }
        }
    };

    /**
     * Remote-side bridge: attaches the remote video window to a ready surface, or detaches it with
     * null on reset. Both do nothing until a media-state update supplies remoteWindowId.
     */
    private final SurfaceReadyListener sdkRemoteSurfaceListener = new SurfaceReadyListener() {
        @Override
        public void OnSurfaceReady(Surface surface) {
            if (remoteWindowId != -1) {
                // Application ready remote surface
                ABTOSipService.setVideoWindow(remoteWindowId, surface);
            }
        }

        @Override
        public void OnSurfaceUnavailable(View view) {
        }

        @Override
        public void OnSurfaceReset() {
            if (remoteWindowId != -1) {
                // Application destroyed remote surface
                ABTOSipService.setVideoWindow(remoteWindowId, null);
            }
        }
    };

    /**
     * Adapts SurfaceView lifecycle events to the local listener; size changes are ignored because
     * the same Surface stays valid.
     */
    private final SurfaceHolder.Callback localSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            sdkLocalSurfaceListener.OnSurfaceReady(holder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            sdkLocalSurfaceListener.OnSurfaceReset();
        }
    };

    /**
     * Same adaptation for the remote SurfaceView.
     */
    private final SurfaceHolder.Callback remoteSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            sdkRemoteSurfaceListener.OnSurfaceReady(holder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            sdkRemoteSurfaceListener.OnSurfaceReset();
        }
    };

    /**
     * Adapts TextureView events to the local listener by wrapping the SurfaceTexture in a new
     * Surface each time it becomes available.
     */
    private final TextureView.SurfaceTextureListener localTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture st, int i, int i1) {
            sdkLocalSurfaceListener.OnSurfaceReady(new Surface(st));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int i, int i1) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            sdkLocalSurfaceListener.OnSurfaceReset();
            // Returning true lets the view release the SurfaceTexture once the surface is reset.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture st) {
        }
    };

    /**
     * Same adaptation for the remote TextureView.
     */
    private final TextureView.SurfaceTextureListener remoteTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture st, int i, int i1) {
            sdkRemoteSurfaceListener.OnSurfaceReady(new Surface(st));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int i, int i1) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            sdkRemoteSurfaceListener.OnSurfaceReset();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture st) {
        }
    };

    /**
     * Common interface so SurfaceView and TextureView sources drive the service the same way;
     * OnSurfaceUnavailable has no effect in either implementation.
     */
    private interface SurfaceReadyListener {
        void OnSurfaceReady(Surface surface);

        void OnSurfaceUnavailable(View view);

        void OnSurfaceReset();
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Assumes the binder is already connected; it throws NullPointerException if mService is still
     * null.
     */
    void startTransport() throws RemoteException {
        mService.createTransports();
    }

    /**
     * Private, so instances come only from init(), which also registers the broadcast receivers.
     */
    private AbtoPhone(Context aContext) {
        mContext = aContext;
        mCfg = new AbtoPhoneCfg(mContext);
    }

    /**
     * Registers two receivers on the given context: one forwards call-log-added broadcasts, and
     * one tears the phone down on device shutdown or quick-boot power-off. Each call creates a new
     * instance and registers new receivers; destroy does not unregister them.
     */
    public static AbtoPhone init(Context context){
        Log.init(context);
        AbtoPhone sdk = new AbtoPhone(context);


        CallLogReceiver receiver = new CallLogReceiver(sdk);
        IntentFilter filter = new IntentFilter(ACTION_CALL_LOG_ADDED);
        mContext.registerReceiver(receiver, filter);

        IntentFilter f = new IntentFilter(Intent.ACTION_SHUTDOWN);
        f.addAction(ShutdownReceiver.ACTION_QUICKBOOT_POWEROFF);
        ShutdownReceiver shutdownReceiver = new ShutdownReceiver(sdk);
        mContext.registerReceiver(shutdownReceiver, f);

        return sdk;
    }

    /**
     * Unified entry point to ABTO Service
     *
     * @param isStart        requires to start or to make other related action
     * @param is_start_sticky requires to restart service if killed by system
     */
    private void bindToService(boolean isStart, boolean is_start_sticky) {
        // Builds the same service intent as initialize, with the sticky flag from the caller, but
        // only binds and does not start or stop the service.
        Intent serviceIntent = new Intent(mContext, ABTOSipService.class);
        // Set special start argument to start sip stack
        serviceIntent.putExtra("startSip", isStart);
        // Set boolean to restart on killed case
        serviceIntent.putExtra("SERVICE_START_STICKY", is_start_sticky);
        serviceIntent.setAction("org.welrivel.service.ABTOSipService");

        mContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Hands mMessenger to the service inside an intent so the service can post events back to
     * mHandler. It runs on every connection, including reconnects.
     */
    private void setServiceMessenger() {
        if(mService != null) {
            Intent intent = new Intent("org.welrivel.action.SET_MESSENGER");
            intent.putExtra("EXTRA_MESSENGER",mMessenger);
            try {
				mService.addMessenger(intent);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }

    }

    public AbtoPhoneCfg getConfig(){
        return mCfg;
    }

    /**
     * Listener setters keep one reference per event type; a new call replaces the old one, and
     * null turns that callback off.
     */
    public void setInitializeListener(OnInitializeListener initializeListener){
        this.mInitializeListener = initializeListener;
    }
    public void setRegistrationStateListener(OnRegistrationListener registrationListener){
        mRegistrationListener = registrationListener;
    }

    public void setIncomingCallListener(OnIncomingCallListener callListener){
        this.mIncomingCallListener = callListener;
    }

    public void setCallConnectedListener(OnCallConnectedListener listener) { this.mCallConnectedListener = listener; }

    public void setCallDisconnectedListener(OnCallDisconnectedListener listener) {
        this.mCallDisconnectedListener = listener;
    }

    public void setOnCallHeldListener(OnCallHeldListener onCallHeldListener) {
        this.mOnCallHeldListener = onCallHeldListener;
    }

    public void setInMessageListener(OnTextMessageListener mInMessageListener) {
        this.mInMessageListener = mInMessageListener;
    }

    public void setTextMessageStatusListener(OnTextMessageStatusListener mTextMessageStatusListener) {
        this.mTextMessageStatusListener = mTextMessageStatusListener;
    }
    
    public void setNetworkEventListener(OnNetworkEventListener mNetworkEventListener) {
        this.mNetworkEventListener = mNetworkEventListener;
    }

    public void setPlayFinishedListener(OnPlayFinishedListener mPlayFinishedListener) {
        this.mPlayFinishedListener = mPlayFinishedListener;
    }

    public void setCallErrorListener(OnCallErrorListener mCallErrorListener) {
        this.mCallErrorListener = mCallErrorListener;
    }

    public void setRemoteAlertingListener(OnRemoteAlertingListener mRemoteAlertingListener) {
        this.mRemoteAlertingListener = mRemoteAlertingListener;
    }

    public void setPresenceListener(OnPresenceListener mPresenceListener){
        this.mPresenceListener = mPresenceListener;
    }
    
    public void setToneReceivedListener(OnToneReceivedListener mToneReceivedListener){
        this.mToneReceivedListener = mToneReceivedListener;
    }

    public void setCallLogAddedListener(OnCallLogAddedListener mCallLogAddedListener){
        this.mCallLogAddedListener = mCallLogAddedListener;
    }

    public void setCallTransferListener(OnCallTransferListener mCallTransferListener) {
        this.mCallTransferListener = mCallTransferListener;
    }

    public void setZrtpEventHandler(OnZRTPEventHandler mZrtpEventHandler) {
        this.mZrtpEventHandler = mZrtpEventHandler;
    }

    public void setMwiEventListener(OnMwiEventListener mMwiEventListener) {
        this.mMwiEventListener = mMwiEventListener;
    }

    public void setNotifyEventListener(OnNotifyEventListener mNotifyEventListener) {
        this.mNotifyEventListener = mNotifyEventListener;
    }

    public void setVideoEventListener(OnVideoEventListener mVideoEventListener) {
        this.mVideoEventListener = mVideoEventListener;
    }

    /**
     * True only when the binder is connected and the service reports its stack as created.
     */
    public boolean isActive() {
        return isCreated();
    }

    public void initialize() {
    	 initialize(false);
    }
    
    /**
     * If a binder is already held, the SIP stack is restarted first. The service is then stopped
     * and started again so it gets the startSip extra, and is bound. runInForeground is passed as
     * the sticky-restart flag. Finally the quit marker written by ShutdownReceiver is cleared.
     */
    public void initialize(boolean runInForeground) {
        Log.d(THIS_FILE, "Start init");
        Log.d(THIS_FILE, "Service bond state = " + (mBound ? "yes" : "no"));
        Log.d(THIS_FILE, "Service value = " + mService);
        Log.d(THIS_FILE, "Connection value = " + mConnection);
        // mConnection is assigned in its field initializer and is non-null here, so this condition
        // depends on mService: a second initialize restarts the stack through the existing binder.
        if(mService != null || mConnection == null) {
            restartSip();
        }

        Intent serviceIntent = new Intent(mContext, ABTOSipService.class);
        // Set special start argument to start sip stack
        serviceIntent.putExtra("startSip", true);
        // Set boolean to restart on killed case
        serviceIntent.putExtra("SERVICE_START_STICKY", runInForeground);
        serviceIntent.setAction("org.welrivel.service.ABTOSipService");

        //stop service
        mContext.stopService(serviceIntent);
        //start service
        mContext.startService(serviceIntent);
        // mBound records whether binding succeeded so destroy only unbinds a live binding;
        // onServiceConnected fires later and asynchronously.
        mBound = mContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        
        
        PreferencesWrapper wrapper = new PreferencesWrapper(mContext);
        wrapper.setPreferenceBooleanValue("has_been_quit", false);
    }

    /**
     * Returns quietly when not connected; the service picks the call id, which arrives later
     * through SET_CALL_ID.
     */
    public void startCall(String destination, long accountId) throws RemoteException {
        if (mService == null)
            return;
        mService.makeCall(destination, accountId);
    }

    private boolean isCreated() {

        try {
            // Logs "not null" when the binder exists and "is null" otherwise.
            Log.d(THIS_FILE, "Service " + ((mService != null) ? "not" : "is") + " null");
            return (mService != null && mService.isCreated());
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * make video call
     */
    public void startVideoCall(String destination, long accountId) throws RemoteException {
        // Does nothing unless connected and video calls are enabled in the config; the video
        // request goes to the service as the opt_call_video option.
        if (mService != null && getConfig().isVideoCallEnabled()) {
            Bundle b = new Bundle();
            b.putBoolean("opt_call_video", true);
            mService.makeCallWithOptions(destination, accountId, b);
        }
    }

    /**
     * Recording, playback, speaker and mute are reset before the hangup, while getActiveCallId
     * still resolves the call; those helpers also look up the active id. Does nothing when no call
     * is active.
     */
    public void hangUp(int code) throws RemoteException{
        if(mService == null)
            return;
        int mCallId = getActiveCallId();
        if(mCallId != INVALID_CALL_ID){
            stopRecording();
            stopPlayback();
            setSpeakerphoneOn(false);
            setMicrophoneMute(false);
            mService.hangup(mCallId, code);
            // Set only after the hangup request succeeded; if hangup throws, the flag stays false
            // and the call-log row is not marked as ended locally.
            isLocalHangUp = true;
        }
    }
    
    /**
     * Hangs up with code 0, leaving the status choice to the service.
     */
    public void hangUp() throws RemoteException{
        hangUp(0);
    }

    public void setBluetoothOn(boolean on) throws RemoteException {
        if (mService != null) {
            mService.setBluetoothOn(on);
        }
    }

    /**
     * Reads the Bluetooth SCO flag from the service's current media state; false when not
     * connected.
     */
    public boolean isBluetoothConnected() throws RemoteException {
        if (mService != null) {
            return mService.getCurrentMediaState().isBluetoothScoOn;
        }
        return false;
    }

    /**
     * Answers only the tracked call. Video is requested only if the caller asks for it and the
     * config allows video, so a true hasVideo with video disabled answers audio-only.
     */
    public void answerCall(int code, boolean hasVideo) throws RemoteException {
        if (mService == null)
            return;
        int mCallId = getActiveCallId();
        if(mCallId == INVALID_CALL_ID){
            return;
        }
        mService.answer(mCallId, code, hasVideo && getConfig().isVideoCallEnabled());
    }

    /**
     * Rejects the tracked call with SIP status 486, Busy Here.
     */
    public void rejectCall() throws RemoteException {
        if (mService == null)
            return;
        int mCallId = getActiveCallId();
        if(mCallId == INVALID_CALL_ID){
            return;
        }
        mService.hangup(mCallId, 486);
    }

    /**
     * Toggles hold for the active call using callHoldStatus. For call 3 with no entry, the default
     * false flips to true and hold() is sent; the next call flips it back to false and sends a
     * re-INVITE to resume.
     */
    public void holdRetriveCall() throws RemoteException {
        if (mService != null) {
            final int mCallId = getActiveCallId();
            if(mCallId == INVALID_CALL_ID){
                return;
            }
            boolean localHold = !callHoldStatus.get(mCallId, false);
            callHoldStatus.put(mCallId, localHold);

            if (callHoldStatus.get(mCallId)) {
                mService.hold(mCallId);
            } else{
                mService.reinvite(mCallId, true);
                isLocalHold = false;
            }
        }
    }

    /**
     * Sends the video and audio media flags for the tracked call to the service; does nothing
     * without an active call.
     */
    public void callUpdate(boolean enableVideo, boolean enableAudio) throws RemoteException {
        if (mService == null) {
            return;
        }

        int mCallId = getActiveCallId();
        if (mCallId == INVALID_CALL_ID) {
            return;
        }

        mService.callUpdate(mCallId, enableVideo, enableAudio);
    }

    /**
     * Transfers the active call to a parsed target. Missing parts of the target are taken from the
     * first account: its scheme from reg_uri, its domain, and its transport unless that is UDP. A
     * bare number thus becomes a full URI on the account's domain.
     */
    public void callXfer(String phoneNumber) {
        if (mService != null) {
            try {

                SipUri.ParsedSipContactInfos targetInfos = SipUri.parseSipContact(phoneNumber);
                SipProfile acc = getConfig().getAccount(getCurrentAccountId());
                int mCallId = getActiveCallId();
                if (mCallId == INVALID_CALL_ID) {
                    return;
                }
                // Fill missing parts of the target from the current account
                if (targetInfos.scheme.equals("")) {
                    targetInfos.scheme = SipUri.parseSipUri(acc.reg_uri).scheme;
                }
                if (targetInfos.domain.equals("")) {
                    targetInfos.domain = acc.getSipDomain();
                }
                // UDP is left implicit, so a transport is only appended when the account uses
                // another one.
                if (targetInfos.transport.equals("") && acc.transport != AbtoPhoneCfg.SignalingTransportType.UDP.getValue()) {
                    targetInfos.transport = AbtoPhoneCfg.SignalingTransportType
                            .getTypeByValue(acc.transport).toString();
                }
                Log.e(THIS_FILE, targetInfos.toString(false));

                mService.xfer(mCallId, targetInfos.toString(false));
            } catch (RemoteException e) {
                Log.e(THIS_FILE, e.getMessage());
            }

        }
    }

    /**
     * Checks mobile first and falls back to Wi-Fi; any exception, such as a missing connectivity
     * service, gives false. Used by ShutdownReceiver to decide whether unregistering is worth
     * trying.
     */
    private boolean isNetworkOnline() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    status = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return status;
    }

    /**
     * Plays a wave file into the tracked call, passing the numeric PlayFileWay value; does nothing
     * without an active call.
     */
    public void playFile(String fileName, PlayFileWay which) throws RemoteException {
        if(mService == null)
            return;
        int mCallId = getActiveCallId();
        if(mCallId == INVALID_CALL_ID){
            return;
        }
        mService.playWaveFile(fileName,mCallId,which.getValue());
    }

    /**
     * Called from hangUp, so it must stay quiet when there is no service or call.
     */
    public void stopPlayback() throws RemoteException {
        if(mService == null)
            return;
        int mCallId = getActiveCallId();
        if(mCallId == INVALID_CALL_ID){
            return;
        }
        mService.stopWaveFile(mCallId);
    }

    /**
     * Returns early while a recording is running, so a second start does not reach the service.
     * isRecording is set only after the service call returns.
     */
    public void startRecording(String fileName) throws RemoteException{
        if(mService == null || isRecording)
            return;
        int mCallId = getActiveCallId();
        if(mCallId == INVALID_CALL_ID){
            return;
        }
        mService.startRecording(mCallId, fileName);
        isRecording = true;
    }

    /**
     * Returns early unless a recording is marked running. If the call is already gone, isRecording
     * stays true.
     */
    public void stopRecording() throws RemoteException{
        if(mService == null || !isRecording)
            return;
        int mCallId = getActiveCallId();
        if(mCallId == INVALID_CALL_ID){
            return;
        }
        mService.stopRecording(mCallId);
        isRecording = false;
    }

    /**
     * Sends a text message on the given account; delivery results come back as ON_PAGER_STATUS.
     */
    public void sendTextMessage(long accountId, String destination, String message) throws RemoteException {
        if(mService == null)
            return;
        mService.sendMessage(destination, message, accountId);
    }

    /**
     * Sends one DTMF tone for the active call; tone is the Android key code produced by the char
     * overload.
     */
    public void sendTone(int tone) throws RemoteException {
        if(mService == null)
            return;
        int mCallId = getActiveCallId();
        if(mCallId == INVALID_CALL_ID){
            return;
        }
        mService.sendDtmf(mCallId, tone);
    }

    /**
     * Maps a keypad character to its KeyEvent key code and sends it. Letters A to D and F match in
     * either case. Any other character is ignored without an error.
     */
    public void sendTone(char symbol) throws RemoteException {
    	switch (symbol) {
    		case '1' :
    			sendTone(KeyEvent.KEYCODE_1);
    			break;
    		case '2' :
    			sendTone(KeyEvent.KEYCODE_2);
    			break;
    		case '3' :
    			sendTone(KeyEvent.KEYCODE_3);
    			break;
    		case '4' :
    			sendTone(KeyEvent.KEYCODE_4);
    			break;
    		case '5' :
    			sendTone(KeyEvent.KEYCODE_5);
    			break;
    		case '6' :
    			sendTone(KeyEvent.KEYCODE_6);
    			break;
    		case '7' :
    			sendTone(KeyEvent.KEYCODE_7);
    			break;
    		case '8' :
    			sendTone(KeyEvent.KEYCODE_8);
    			break;
    		case '9' :
    			sendTone(KeyEvent.KEYCODE_9);
    			break;
    		case '0' :
    			sendTone(KeyEvent.KEYCODE_0);
    			break;
    		case '*' :
    			sendTone(KeyEvent.KEYCODE_STAR);
    			break;
    		case '#' :
    			sendTone(KeyEvent.KEYCODE_POUND);
    			break;
    		case 'f' :
    		case 'F' :
    			sendTone(KeyEvent.KEYCODE_F);
    			break;
    		case 'd' :
    		case 'D' :
    			sendTone(KeyEvent.KEYCODE_D);
    			break;
    		case 'c' :
    		case 'C' :
    			sendTone(KeyEvent.KEYCODE_C);
    			break;
    		case 'b' :
    		case 'B' :
    			sendTone(KeyEvent.KEYCODE_B);
    			break;
    		case 'a' :
    		case 'A' :
    			sendTone(KeyEvent.KEYCODE_A);
    			break;
    	}
    	
    }

    /**
     * Asks the service to register every stored account; results come back as ON_REGISTERED or
     * ON_REGISTRATION_FAILED.
     */
    public void register() throws RemoteException{
        if(mService == null)
            return;
        mService.addAllAccounts();
    }

    /**
     * Subscribes to presence for a buddy address; changes arrive as ON_BUDDY_STATE. Remote errors
     * are logged, not thrown.
     */
    public void addBuddy(String aor){
        if(mService == null)
            return;
        try {
            mService.addBuddy(aor);
        } catch (RemoteException e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public void removeBuddy(String aor){
        if(mService == null)
            return;
        try {
            mService.removeBuddy(aor);
        } catch (RemoteException e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Sends the status as its ordinal; the ON_BUDDY_STATE case maps an incoming code back with
     * PresenceStatus.values(), so both sides rely on the enum order.
     */
    public void setPresence(long accountId, SipManager.PresenceStatus status, String statusText){
        if(mService == null)
            return;
        try {
            mService.setPresence(status.ordinal(), statusText, accountId);
        } catch (RemoteException e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Logs the caller's stack trace before removing all accounts, to show which code triggered
     * unregistration.
     */
    public void unregister() throws RemoteException{
        Throwable t = new Throwable();
        StringWriter sWriter = new StringWriter();
        PrintWriter pWriter = new PrintWriter(sWriter);
        t.printStackTrace(pWriter);
        Log.d(THIS_FILE, "unreg TRACE: " + sWriter.toString());
        Log.d(THIS_FILE, "unregsiter called");
        if (mService == null)
            return;
        mService.removeAllAccounts();
    }
    
    /**
     * Removes a single account from registration by its database id.
     */
    public void unregister(long accountId) throws RemoteException{
    	if (mService == null)
    		return;
    	mService.removeAccount(accountId);
    }

    public void setSpeakerphoneOn(boolean isSpeakerOn) throws RemoteException{
        if(mService == null){
            return;
        }
        mService.setSpeakerphoneOn(isSpeakerOn);
    }

    public void setMicrophoneMute(boolean isMicrophoneMute) throws RemoteException{
        if(mService == null){
            return;
        }
        mService.setMicrophoneMute(isMicrophoneMute);
    }
    
    /**
     * Stops then starts the SIP stack on the existing binder. It throws NullPointerException if no
     * binder is held, and remote errors are only printed.
     */
    public void restartSip() {
    	try {
        	mService.sipStop();
        	mService.sipStart(); 
        } catch (RemoteException e) {
        	e.printStackTrace();
        }
    	
    }

    /**
     * Force-stops the service, unbinds only if initialize bound it, and releases the config.
     * Binder state is cleared only when the connection later reports a disconnect.
     */
    public void destroy() throws RemoteException{
        if(mService != null) {
            mService.forceStopService();
        }
        if(mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        mCfg.onDestroy();
    }

    /**
     * get Id of active call session
     * @return invalid call id or id of current active call
     */
    public int getActiveCallId() {
        // Returns the tracked callId only if the service still lists a session with that id that
        // has not ended. If callId is 5 and session 5 is ended, the result is INVALID_CALL_ID.
        if(mService == null) {
            return INVALID_CALL_ID;
        }
        try {
            SipCallSession[] sessions = mService.getCalls();
            for (SipCallSession selSession : sessions) {
                if (selSession.isAfterEnded()) continue;
                if (selSession.getCallId() == callId) {
                    return callId;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return INVALID_CALL_ID;
    }

    /**
     * get Id of active call session in progress
     * @return invalid call id or id of current active call
     */
    public int getActiveCallIdInProgress() {
        // Same lookup as getActiveCallId but it requires the session to be ongoing rather than
        // merely not ended.
        if(mService == null) {
            return INVALID_CALL_ID;
        }
        try {
            SipCallSession[] sessions = mService.getCalls();
            for (SipCallSession selSession : sessions) {
                if (!selSession.isOngoing()) continue;
                if (selSession.getCallId() == callId) {
                    return callId;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return INVALID_CALL_ID;
    }

    /**
     * get Id of current call session that is not yet confirmed
     * @return invalid call id or id of current call
     */
    public int getBeforeConfirmedCallId() {
        // Returns the tracked id only while its session is still before confirmation, such as
        // ringing or early media.
        if(mService == null) {
            return INVALID_CALL_ID;
        }
        try {
            SipCallSession[] sessions = mService.getCalls();
            for (SipCallSession selSession : sessions) {
                if (!selSession.isBeforeConfirmed()) continue;
                if (selSession.getCallId() == callId) {
                    return callId;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return INVALID_CALL_ID;
    }

    /**
     * check whether call session is incoming
     * @param callId id of call session
     * @return true if the call session is incoming
     */
    public boolean isIncomingCall(int callId) {
        // Looks up any session by the given id, not the tracked one; false if none matches or the
        // service call fails.
        boolean result = false;
        try {
            SipCallSession[] sessions = mService.getCalls();
            for (SipCallSession selSession : sessions) {
                if(selSession.getCallId() == callId) {
                    return selSession.isIncoming();
                }
            }
        } catch (RemoteException e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return result;
    }
    
    /**
     * Sends a re-INVITE for the active call; unlike holdRetriveCall it leaves the hold flags as
     * they are.
     */
    public void reinvite() {
        try {
            int mCallId = getActiveCallId();
            if (mCallId == INVALID_CALL_ID) return;
            mService.reinvite(mCallId, true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * get Id of current call session that has already ended
     * @return invalid call id or id of current call
     */
    public int getAfterEndedCallId() {
        // Returns the tracked id only if its session is listed as ended, the inverse of
        // getActiveCallId.
        if(mService == null) {
            return INVALID_CALL_ID;
        }
        try {
            SipCallSession[] sessions = mService.getCalls();
            for (SipCallSession selSession : sessions) {
                if (!selSession.isAfterEnded()) continue;
                if (selSession.getCallId() == callId) {
                    return callId;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return INVALID_CALL_ID;
    }

    /**
    * Get first available account
    * @return account id or invalid account id
    */
    public long getCurrentAccountId() {
        // The application object must implement AbtoApplicationInterface or the cast throws. The
        // first row of the accounts table is used; -1 if there are none or reading fails.
        SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());
        Cursor c = ((AbtoApplicationInterface) mContext.getApplicationContext()).getContentProvider().query(
                SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION,
                null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    SipProfile account;
                    c.moveToFirst();
                    account = new SipProfile(c);
                    return account.id;
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }
        return INVALID_CALL_ID;
    }

    /**
     * Get all available account id's
     * @return list of account ids
     */
    public List<Long> getCurrentMultiAccountId() {
        // Collects the id of every account row in cursor order; returns an empty list when there
        // are none or reading fails.
        List<Long> accountIds = new ArrayList<Long>();
        SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());
        Cursor c = ((AbtoApplicationInterface) mContext.getApplicationContext()).getContentProvider().query(
                SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION,
                null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    SipProfile account;
                    c.moveToFirst();
                    do {
                        account = new SipProfile(c);
                        accountIds.add(account.id);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }
        return accountIds;
    }

    /**
     * Loads one message by row id; null when no row matches or reading fails.
     */
    public SipMessage getMessage(long id) {
        SipMessage message = null;
        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
        Cursor c = ((AbtoApplicationInterface) mContext.getApplicationContext()).getContentProvider().query(
                ContentUris.withAppendedId(SipMessage.MESSAGE_ID_URI_BASE, id), null,
                null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {

                    c.moveToFirst();
                    message = new SipMessage(c);
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }
        return message;
    }

    /**
     * Negative ids are ignored; zero and above are deleted through the provider.
     */
    public void removeMessage(long id) {
        if(id > -1) {
            SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
            ContentProvider cr = ((AbtoApplicationInterface) mContext.getApplicationContext()).getContentProvider();
            cr.delete(ContentUris.withAppendedId(SipMessage.MESSAGE_URI, id), null, null);
        }
    }

    /**
     * Matches messages where the buddy is the sender or full sender, or where the buddy without
     * its first and last character is the contact. "<sip:user@host>" is compared to contact as
     * "sip:user@host". The buddy must be at least two characters long, or substring throws.
     */
    public List<SipMessage> getAllMessages(String buddy) {
        List<SipMessage> messageList = new LinkedList<SipMessage>();
        String where = "sender LIKE ? OR full_sender LIKE ? OR contact LIKE ?";
        String[] whereArgs = new String[]{buddy, buddy, buddy.substring(1, buddy.length() - 1)};

        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
        Cursor c = ((AbtoApplicationInterface) mContext.getApplicationContext()).getContentProvider().query(
                SipMessage.MESSAGE_URI, null,
                where, whereArgs, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        messageList.add(new SipMessage(c));
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on getting messages", e);
            } finally {
                c.close();
            }
        }
        return messageList;
    }

    /**
     * Returns both directions of a conversation: messages from sender to receiver and from
     * receiver to sender. For each, the contact column is compared to the other party with its
     * first and last character removed; both strings need at least two characters.
     */
    public List<SipMessage> getAllMessages(String sender, String receiver) {
        List<SipMessage> messageList = new LinkedList<SipMessage>();
        String where = "( (sender LIKE ? OR full_sender LIKE ?) AND contact LIKE ? )" +
                 " OR " +
                "( (sender LIKE ? OR full_sender LIKE ?) AND contact LIKE ? )";
        String[] whereArgs = new String[]{sender, sender, receiver.substring(1, receiver.length() - 1), receiver, receiver, sender.substring(1, sender.length() - 1)};

        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
        Cursor c = ((AbtoApplicationInterface) mContext.getApplicationContext()).getContentProvider().query(
                SipMessage.MESSAGE_URI, null,
                where, whereArgs, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        messageList.add(new SipMessage(c));
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on getting messages", e);
            } finally {
                c.close();
            }
        }
        return messageList;
    }

    /**
     * Only a buddy matching DESTINATION_PATTERN is queried; anything else gives an empty list. Its
     * first and last character are stripped before matching unread rows by contact.
     */
    public List<SipMessage> getUnreadedMessages(String buddy) {
        List<SipMessage> messageList = new LinkedList<SipMessage>();
        if (Pattern.matches(AbtoPhone.DESTINATION_PATTERN, buddy)) {
            String where = "contact LIKE ? AND read=0";
            String[] whereArgs = new String[]{buddy.substring(1, buddy.length() - 1)};

            SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
            Cursor c = ((AbtoApplicationInterface) mContext.getApplicationContext()).getContentProvider().query(
                    SipMessage.MESSAGE_URI, null,
                    where, whereArgs, null);
            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        Log.d("AbtoPhone.getUnreadMessages", "found " + c.getCount() + " unread messages");
                        c.moveToFirst();
                        do {
                            messageList.add(new SipMessage(c));
                        } while (c.moveToNext());
                    }
                } catch (Exception e) {
                    Log.e(THIS_FILE, "Error on getting messages", e);
                } finally {
                    c.close();
                }
            }
        }
        return messageList;
    }

    /**
     * Finds the stored row by full sender, receiver and date together, with the date compared as
     * text; null messages are ignored.
     */
    public void setMessageRead(SipMessage message, boolean isRead) {
        if (message != null) {
            ContentValues cvs = new ContentValues();
            cvs.put("read", isRead ? 1 : 0);
            String where = String.format("%1$s=? AND %2$s=? AND %3$s=?",
                    "full_sender",
                    "receiver",
                    "date");
            String[] whereArgs = new String[]{message.getFullFrom(), message.getTo(), "" + message.getDate()};

            SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
            ((AbtoApplicationInterface) mContext.getApplicationContext()).getContentProvider().update(SipMessage.MESSAGE_URI, cvs, where, whereArgs);
        }
    }

    /**
     * Returns call-log rows for the first account; an empty list if no account exists. A max of 0
     * or less means no limit. With max 2, the loop stops once count reaches 2 even if more rows
     * remain.
     */
    public List<CallLog> getCallLog(int max) {
        List<CallLog> logList = new LinkedList<CallLog>();

        ContentValues cv = new ContentValues();
        Cursor c;
        int count = 0;
        if(getCurrentAccountId() == -1){
            return logList;
        }
        // getCurrentAccountId runs its account query again here; the row's acc_id string, not the
        // numeric id, filters the call log.
        SipProfile account = SipProfile.getProfileFromDbId(mContext, getCurrentAccountId(),DBProvider.ACCOUNT_FULL_PROJECTION);
        String where = "account_id LIKE ?";
        String[] whereArgs = new String[]{account.acc_id};

        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
        c = ((AbtoApplicationInterface) mContext.getApplicationContext()).getContentProvider().query(SipManager.CALLLOG_URI, null, where, whereArgs, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        DatabaseUtils.cursorRowToContentValues(c, cv);
                        logList.add(new CallLog(cv));
                        count++;
                    } while (c.moveToNext() && !(max > 0 && count >= max));
                }
            } catch (Exception e) {
                Log.e("getCallLog", "Error on getting recent calls", e);
            } finally {
                c.close();
            }
        }
        return logList;
    }

    /**
     * Loads one call-log row by id into a CallLog; null if absent or reading fails.
     */
    public CallLog getCallLogById(long id) {
        CallLog callLog = null;
        SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
        Cursor c = ((AbtoApplicationInterface) mContext.getApplicationContext()).getContentProvider().query(
                ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, id), null, null,
                null, null);
        ContentValues cv = new ContentValues();
        if (c != null) {
            try {
                if (c.getCount() > 0) {

                    c.moveToFirst();
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                    callLog = new CallLog(cv);
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "Something went wrong while retrieving the call log", e);
            } finally {
                c.close();
            }
        }
        return callLog;
    }

    /**
     * Deletes one call-log row by id through the provider.
     */
    public void removeCallLog(long callLogId){
        SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
        ContentProvider cr = ((AbtoApplicationInterface) mContext.getApplicationContext()).getContentProvider();
        cr.delete(ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, callLogId),null,null);
    }
    
    /**
     * Deletes every call-log row, for all accounts.
     */
    public void removeAllCallLogs(){
        SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
        ContentProvider cr = ((AbtoApplicationInterface) mContext.getApplicationContext()).getContentProvider();
        cr.delete(SipManager.CALLLOG_URI,null,null);
    }

    /**
     * Remembers both views and attaches them; a null view clears that side and detaches its video.
     */
    public void setVideoWindows(SurfaceView localView, SurfaceView remoteView) {
        setVideoWindowsInternal(localView, remoteView, true);
    }

    /**
     * For each side, the listener is removed from the previously remembered view first, so old
     * views stop driving the service. When remember is false, as for the media-state and
     * disconnect updates, the stored references are kept so the views can be re-attached later.
     * setBackgroundColor(0) makes the view transparent so the video surface is visible.
     */
    private void setVideoWindowsInternal(SurfaceView localView, SurfaceView remoteView, boolean remember) {
        resetPreviewView(capturerView, localSurfaceCallback);
        if (remember) {
            if (localView != null) {
                capturerView = new WeakReference<View>(localView);
                localView.setBackgroundColor(0);
            } else {
                capturerView = null;
            }
        }
        getSurfaceFromView(localView, localSurfaceCallback, sdkLocalSurfaceListener);
        resetPreviewView(rendererView, remoteSurfaceCallback);
        if (remember) {
            if (remoteView != null) {
                rendererView = new WeakReference<View>(remoteView);
                remoteView.setBackgroundColor(0);
            } else {
                rendererView = null;
            }
        }
        getSurfaceFromView(remoteView, remoteSurfaceCallback, sdkRemoteSurfaceListener);
    }

    public void setVideoWindows(TextureView localView, TextureView remoteView) {
        setVideoWindowsInternal(localView, remoteView, true);
    }

    /**
     * TextureView version of the same steps. resetPreviewView ignores the callback argument for
     * TextureViews and clears the texture listener instead.
     */
    private void setVideoWindowsInternal(TextureView localView, TextureView remoteView, boolean remember) {
        resetPreviewView(capturerView, localSurfaceCallback);
        if (remember) {
            if (localView != null) {
                capturerView = new WeakReference<View>(localView);
                localView.setBackgroundColor(0);
            } else {
                capturerView = null;
            }
        }
        getSurfaceFromView(localView, localTextureListener, sdkLocalSurfaceListener);
        resetPreviewView(rendererView, remoteSurfaceCallback);
        if (remember) {
            if (remoteView != null) {
                rendererView = new WeakReference<View>(remoteView);
                remoteView.setBackgroundColor(0);
            } else {
                rendererView = null;
            }
        }
        getSurfaceFromView(remoteView, remoteTextureListener, sdkRemoteSurfaceListener);
    }

    /**
     * A surface that already exists will not fire surfaceCreated again, so a valid one is reported
     * at once before the callback is added for later changes. A null view resets that side.
     */
    private final void getSurfaceFromView(SurfaceView view, SurfaceHolder.Callback callback,
            SurfaceReadyListener listener) {
        if (view == null) {
            listener.OnSurfaceReset();
            return;
        }
        Surface surface = view.getHolder().getSurface();
        if (surface != null && surface.isValid()) {
            listener.OnSurfaceReady(surface);
        }
        view.getHolder().addCallback(callback);
    }

    /**
     * An available texture is wrapped and reported at once. Setting the listener replaces any
     * listener the app put on the view.
     */
    private final void getSurfaceFromView(TextureView view, TextureView.SurfaceTextureListener textureListener,
            SurfaceReadyListener listener) {
        if (view == null) {
            listener.OnSurfaceReset();
            return;
        }
        if (view.isAvailable() && view.getSurfaceTexture() != null) {
            listener.OnSurfaceReady(new Surface(view.getSurfaceTexture()));
        }
        view.setSurfaceTextureListener(textureListener);
    }

    /**
     * Nothing happens if no view was remembered or it has been garbage-collected.
     */
    private void resetPreviewView(WeakReference<View> reference, SurfaceHolder.Callback callback) {
        if (reference == null) {
            return;
        }
        View view = reference.get();
        if (view == null) {
            return;
        }
        if (view instanceof SurfaceView) {
            ((SurfaceView) view).getHolder().removeCallback(callback);
        } else if (view instanceof TextureView) {
            ((TextureView) view).setSurfaceTextureListener(null);
        }
    }

    /**
     * Rotates the preview video of the active call (true flag); rotateCapturer sends false.
     * Without an active call both return early.
     */
    public void rotatePreview(Rotation rotation) throws RemoteException {
        int mCallId = getActiveCallId();
        if (mCallId == INVALID_CALL_ID) {
            return;
        }
        mService.rotateVideo(mCallId, true, rotation.getValue());
    }

    public void rotateCapturer(Rotation rotation) throws RemoteException {
        int mCallId = getActiveCallId();
        if (mCallId == INVALID_CALL_ID) {
            return;
        }
        mService.rotateVideo(mCallId, false, rotation.getValue());
    }

    /**
     * Applies the level to conference slot 0's transmit side and saves it under a
     * Bluetooth-specific key when SCO is on. With Bluetooth connected, the level is stored as
     * snd_bt_speaker_level, otherwise as snd_speaker_level.
     */
    public void setSpeakerLevel(float level) throws RemoteException {
        mService.confAdjustTxLevel(0, level);
        String key = isBluetoothConnected() ? "snd_bt_speaker_level" : "snd_speaker_level";
        mCfg.getConfigService().setPreferenceFloatValue(key, level);
    }

    /**
     * Receive-side counterpart of setSpeakerLevel, saved as snd_bt_mic_level or snd_mic_level.
     */
    public void setMicrophoneLevel(float level) throws RemoteException {
        mService.confAdjustRxLevel(0, level);
        String key = isBluetoothConnected() ? "snd_bt_mic_level" : "snd_mic_level";
        mCfg.getConfigService().setPreferenceFloatValue(key, level);
    }

    /**
     * Reads the receive level of conference slot 0; requires a connected binder.
     */
    public float getMicrophoneLevel() throws RemoteException {
        return mService.confGetRxLevel(0);
    }

    public float getSpeakerLevel() throws RemoteException {
        return mService.confGetTxLevel(0);
    }

    // Used to bind to the service.
    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // firstSet is true only when no binder was held. The initialization-success message is
            // then posted to our own messenger, so listeners run on mHandler's thread rather than
            // the binder callback. Reconnects only refresh the binder and re-register the
            // messenger.
            boolean firstSet = mService == null;
            mService = ISipService.Stub.asInterface(binder);
            setServiceMessenger();
            if (firstSet) {
                try {
                    if(mService.isCreated()) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("init_state", OnInitializeListener.InitializeState.SUCCESS.getValue());
                        bundle.putString(MESSAGE, "Initialization success");
                        Message msg = Message.obtain();
                        msg.what = ON_INITIALIZE;
                        msg.getData().putAll(bundle);
                        try {
                            // Message.obtain(msg) sends a copy, leaving the locally built message
                            // unsent.
                            mMessenger.send(Message.obtain(msg));
                        } catch (RemoteException e) {
                            Log.w(getClass().getName(), "Exception sending message", e);
                        } catch (RuntimeException e) {
                            Log.w(getClass().getName(), "Exception Message.obtain", e);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            Log.d(THIS_FILE, "service connected");
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the binder makes the call methods no-ops until the next connection; mBound
            // is left as is.
            mService = null;
            Log.d(THIS_FILE, "service disconnected");
        }
    };

    //Incoming call handler
    private Handler mHandler = new Handler() {
        // Runs on the looper of the thread that constructed this object, since the Handler is
        // created without one. All callbacks and shared state changes below happen there, one
        // message at a time.
        @Override
        public void handleMessage(Message msg) {
            String remoteContact = null;
            String message = null;
            long mId;
            int statusCode;
            int eventCallId;

            switch (msg.what) {
                case ON_INITIALIZE:
                    Log.d(THIS_FILE, "ON_INITIALIZE");
                    // valueOf can give null for an unknown code; the listener is then skipped and
                    // the protection callback is not applied.
                    OnInitializeListener.InitializeState state = OnInitializeListener.InitializeState.valueOf(msg.getData().getInt("init_state"));
                    Log.d(THIS_FILE, "ON_INITIALIZE checks ["
                            + (mInitializeListener != null ? "yes" : "no")
                            + "]-["
                            + (state == null ? "no" : "yes")
                            + "]");
                    Log.d(THIS_FILE, "ON_INITIALIZE state = " + (state != null ? String.valueOf(state.getValue()) : "null") +
                            "; msg = ["+msg.getData().getString(MESSAGE) + "]");
                    if (mInitializeListener != null && state != null) {
                        message = msg.getData().getString(MESSAGE);
                        mInitializeListener.onInitializeState(state, message);
                    }
                    // Applies the media protection values that setMediaProtectionCallback stored
                    // before the stack existed.
                    if (state == OnInitializeListener.InitializeState.SUCCESS) {
                        if (isCreated()) {
                            pjsua.set_media_protection_callback(protect_callback, unprotect_callback);
                        }
                    }
                    break;
                case ON_REGISTERED:
                    long accountId = msg.getData().getLong(ACCOUNT_ID);
                    if (mRegistrationListener != null) {
                        mRegistrationListener.onRegistered(accountId);
                    }
                    break;
                case ON_UNREGISTERED:
                	accountId = msg.getData().getLong(ACCOUNT_ID);
                    if (mRegistrationListener != null) {
                        mRegistrationListener.onUnRegistered(accountId);
                    }
                    break;
                case ON_REGISTRATION_FAILED:
                	accountId = msg.getData().getLong(ACCOUNT_ID);
                    if (mRegistrationListener != null){
                        int code = msg.getData().getInt(STATUS_CODE);
                        String statusText = msg.getData().getString(STATUS_TEXT);
                        mRegistrationListener.onRegistrationFailed(accountId, code, statusText);
                    }
                    break;
                case ON_PAGER:
                    if (mInMessageListener != null) {
                        message = msg.getData().getString(MESSAGE);
                        String destination = msg.getData().getString(REMOTE_CONTACT);
                        String accountIdMsg = msg.getData().getString(ACCOUNT_ID);
                        mInMessageListener.onTextMessageReceived(message, destination, accountIdMsg);
                    }
                    break;
                case ON_PAGER_STATUS:
                    if (mTextMessageStatusListener != null) {
                        // The message id arrives under the MESSAGE key as a long; -1 means no
                        // stored row, so no listener call is made.
                        mId = msg.getData().getLong(MESSAGE);
                        if (mId != -1) {
                            SipMessage msgObj = getMessage(mId);
                            mTextMessageStatusListener.onTextMessageStatus(msgObj);
                        }
                    }
                    break;
                case INCOMING:
                    Log.d(THIS_FILE, "Incoming Call");
                    if (mIncomingCallListener != null) {
                        remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        accountId = msg.getData().getLong(ACCOUNT_ID);
                        Log.d(THIS_FILE, "Incoming Call notify sent");
                        // Listeners that implement the extended interface also get the raw SIP
                        // packet text.
                        if(mIncomingCallListener instanceof OnIncomingCallListener2){
                            String sipPacket = msg.getData().getString(SIP_PACKET);
                            ((OnIncomingCallListener2) mIncomingCallListener).OnIncomingCall(remoteContact, accountId, sipPacket);
                        } else {
                            mIncomingCallListener.OnIncomingCall(remoteContact, accountId);
                        }
                    }
                    break;
                case CONFIRMED:
                    // A confirmed call becomes the tracked call even if SET_CALL_ID named another
                    // one.
                    callId = msg.getData().getInt(CALL_ID);
                    Log.d(THIS_FILE, "Call connected");
                    if (mCallConnectedListener != null) {
                        remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        mCallConnectedListener.onCallConnected(remoteContact);
                        Log.d(THIS_FILE, "Call connected listener sent");
                    }
                    break;
                case DISCONNECTED:
                    int callLogId = msg.getData().getInt(CALL_LOG_ID);
                    int disconnectCallId = msg.getData().getInt(CALL_ID);
                    int disconnectCode = msg.getData().getInt(CODE);
                    if (mCallDisconnectedListener != null){
                    	remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        mCallDisconnectedListener.onCallDisconnected(remoteContact, disconnectCallId, disconnectCode);
                    }

                    // Window ids are cleared before the views are detached, so the reset callbacks
                    // fire against -1 and do not reach the service. The remembered views are kept
                    // for the next call.
                    localWindowId = -1;
                    remoteWindowId = -1;
                    setVideoWindowsInternal((SurfaceView) null, null, false);
                    Log.d(THIS_FILE, "callId = " + callId);
                    Log.d(THIS_FILE, "disconnectCallId = " + disconnectCallId);
                    // Only a disconnect of the tracked call clears per-call state; the end of
                    // another call leaves callId and the hold flags alone.
                    if (callId == disconnectCallId) {
                    	if(isLocalHangUp){
                    		ContentValues cv = new ContentValues();
                    		cv.put("is_local_hangup", isLocalHangUp?1:0);
                    		SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());
                    		ContentProvider contentProvider = ((AbtoApplicationInterface)mContext.getApplicationContext()).getContentProvider();
                    		// Marks the call-log row as ended locally, using the row id sent with
                    		// the disconnect.
                    		contentProvider.update(SipManager.CALLLOG_URI, cv, "_id=?", new String[]{callLogId+""});
                    		isLocalHangUp = false;
                    	}
                        // clean values
                        callHoldStatus.delete(callId);
                        Log.d(THIS_FILE, "hold receted");
                        isLocalHold = false;
                        isHold = false;
                        callId = INVALID_CALL_ID;

                    }
                    break;
                case ON_MEDIA_STATE:
                    int isHeld = msg.getData().getInt(HOLD_STATUS);
                    // Window ids from this update let the surface listeners reach the service.
                    // Re-attaching the remembered views sends any surfaces that already exist.
                    isLocalHold = (isHeld == OnCallHeldListener.HoldState.LOCAL_HOLD.getValue());
                    localWindowId = msg.getData().getInt(LOCAL_WND_ID);
                    remoteWindowId = msg.getData().getInt(REMOTE_WND_ID);
                    final View capturer = capturerView == null? null : capturerView.get();
                    final View renderer = rendererView == null? null : rendererView.get();
                    if (capturer != null || renderer != null) {
                        // A SurfaceView on either side selects the SurfaceView path, and both
                        // references are cast to SurfaceView.
                        if (capturer instanceof SurfaceView || renderer instanceof SurfaceView) {
                            setVideoWindowsInternal((SurfaceView) capturer, (SurfaceView) renderer, false);
                        } else if (capturer instanceof TextureView || renderer instanceof TextureView) {
                            setVideoWindowsInternal((TextureView) capturer, (TextureView) renderer, false);
                        }
                    }
                    Log.d(THIS_FILE, "Media State: " + OnCallHeldListener.HoldState.getByValue(isHeld).toString());
                    if (capturer != null && capturerParent != null) {
                        refreshVideoView();
                    }
                    // Any hold state notifies the listener and sets isHold. A non-held state
                    // notifies only when coming out of a hold, so repeated active updates produce
                    // one unhold callback.
                    if ((isHeld == OnCallHeldListener.HoldState.LOCAL_HOLD.getValue()) || (isHeld == OnCallHeldListener.HoldState.REMOTE_HOLD.getValue())) {
                        isHold = true;
                        if (mOnCallHeldListener != null) {
                            mOnCallHeldListener.onCallHeld(OnCallHeldListener.HoldState.getByValue(isHeld));
                        }
                    }
                    else if (isHold) {
                        Log.d(THIS_FILE, "unhold");
                        isHold = false;
                        if (mOnCallHeldListener != null) {
                            mOnCallHeldListener.onCallHeld(OnCallHeldListener.HoldState.getByValue(isHeld));
                        }
                    }
                    break;
                case ON_NETWORK_EVENT:
                    if (mNetworkEventListener != null) {
                        String type = msg.getData().getString(NETWORK_TYPE);
                        boolean isConnected = msg.getData().getBoolean(NETWORK_CONNECTED);
                        mNetworkEventListener.onNetworkStateChanged(isConnected, type);
                    }
                    break;
                case ON_PLAY_FINISHED:
                    if (mPlayFinishedListener != null) {
                        mPlayFinishedListener.onPlayFinished();
                    }
                    break;
                case ON_REMOTE_ALLERTING:
                    if (mRemoteAlertingListener != null) {
                        accountId = msg.getData().getLong(ACCOUNT_ID);
                        statusCode = msg.getData().getInt(STATUS_CODE);
                        // A -1 account id is replaced by the first stored account before the
                        // listener is called.
                        if (accountId == -1){
                        	accountId = getCurrentAccountId();
                        }
                        mRemoteAlertingListener.onRemoteAlerting(accountId, statusCode);
                    }
                    break;

                case ON_CALL_ERROR:
                    if (mCallErrorListener != null) {
                        remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        message =msg.getData().getString(MESSAGE);
                        statusCode = msg.getData().getInt(CODE);
                        mCallErrorListener.onCallError(remoteContact, statusCode, message);
                    }
                    break;
                case ON_DTMF_RECEIVED:
                    if (mToneReceivedListener != null) {
                        int tone = msg.getData().getInt(DTMF_TONE);
                        // The tone arrives as an int and is cast to char.
                        mToneReceivedListener.onToneReceived((char) tone);
                    }
                    break;
                case SET_CALL_ID:
                    // INVALID_CALL_ID is used when the message has no id.
                    callId = msg.getData().getInt(CALL_ID, INVALID_CALL_ID);
                    Log.d(THIS_FILE, "call Id = " + callId);
                    break;
                case ON_BUDDY_STATE:
                    if (mPresenceListener != null) {
                        remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        int pres_state = msg.getData().getInt(STATUS_CODE);
                        String pres_state_text = msg.getData().getString(STATUS_TEXT);
                        // The status code indexes PresenceStatus.values(), matching the ordinal
                        // sent by setPresence; a code outside the enum throws.
                        mPresenceListener.onPresenceChanged(remoteContact, SipManager.PresenceStatus.values()[pres_state], pres_state_text);
                    }
                    break;
                case ON_CALL_TRANSFER_STATUS:
                    if (mCallTransferListener != null) {
                        eventCallId = msg.getData().getInt(CALL_ID);
                        int status_code = msg.getData().getInt(STATUS_CODE);
                        String reason = msg.getData().getString(STATUS_TEXT);
                        mCallTransferListener.onCallTransferState(eventCallId, status_code, reason);
                    }
                    break;
                case ON_CALL_TRANSFER_REQUEST:
                    if (mCallTransferListener != null) {
                        eventCallId = msg.getData().getInt(CALL_ID);
                        remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        mCallTransferListener.onCallTransferRequest(eventCallId, remoteContact);
                    }
                    break;
                case ON_VIDEO_FMT_CHANGED:
                    if(mVideoEventListener != null) {
                        eventCallId = msg.getData().getInt(CALL_ID);
                        int width = msg.getData().getInt(FMT_WIDTH);
                        int height = msg.getData().getInt(FMT_HEIGHT);
                        mVideoEventListener.onRenderResolutionChanged(eventCallId, width, height);
                    }
                    break;
                case ON_ZRTP_SHOW_SAS:
                    if (mZrtpEventHandler != null) {
                        eventCallId = msg.getData().getInt(CALL_ID);
                        String sas = msg.getData().getString(ZRTP_SAS);
                        int isVerified = msg.getData().getInt(ZRTP_SAS_VERIFIED);
                        // Any non-zero verified flag counts as verified.
                        mZrtpEventHandler.onZrtpSas(eventCallId, sas, isVerified != 0);
                    }
                    break;
                case ON_MWI_INFO:
                    if (mMwiEventListener != null) {
                        accountId = msg.getData().getLong(ACCOUNT_ID);
                        message = msg.getData().getString(MESSAGE);
                        String mime = msg.getData().getString(MIME);
                        mMwiEventListener.onMwiInfo(accountId, mime, message);
                    }
                    break;
                case ON_ZRTP_ERROR:
                    if (mZrtpEventHandler != null) {
                        eventCallId = msg.getData().getInt(CALL_ID);
                        int errorCode = msg.getData().getInt(ZRTP_ERROR_CODE);
                        int subErrorCode = msg.getData().getInt(ZRTP_ERROR_SUBCODE);
                        mZrtpEventHandler.onZrtpError(eventCallId, errorCode, subErrorCode);
                    }
                    break;
                case ON_ZRTP_SECURE_STATE:
                    if (mZrtpEventHandler != null) {
                        eventCallId = msg.getData().getInt(CALL_ID);
                        boolean is_secure = msg.getData().getBoolean(ZRTP_SECURE_STATE);
                        mZrtpEventHandler.onZrtpSecureState(eventCallId, is_secure);
                    }
                    break;
                case ON_SIP_NOTIFY_EVENT:
                    if (mNotifyEventListener != null) {
                        // The account id is read but not passed on; only the message body reaches
                        // the listener.
                        msg.getData().getLong(ACCOUNT_ID);
                        message = msg.getData().getString(MESSAGE);
                        mNotifyEventListener.onReceivedSipNotifyMsg(message);
                    }
                    break;
                default:
                    Log.w(THIS_FILE, "Unknown event type");
                    break;
            }
        }
    };

    /**
     * Declared after mHandler because field initializers run in order; it wraps the handler that
     * receives the service's events.
     */
    private final Messenger mMessenger = new Messenger(mHandler);

    /**
     * On device shutdown: writes the quit marker that initialize clears, unregisters only when an
     * account exists and a network is up, destroys the phone, and kills the process.
     */
    private static class ShutdownReceiver extends BroadcastReceiver {
        private AbtoPhone phone;

        public ShutdownReceiver(AbtoPhone phone) {
            this.phone = phone;
        }

        public static final String ACTION_QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both the standard shutdown action and the quick-boot power-off action are handled,
            // compared case-insensitively.
            if (action.equalsIgnoreCase(Intent.ACTION_SHUTDOWN) ||
                    action.equalsIgnoreCase(ACTION_QUICKBOOT_POWEROFF)) {
                try {
                    Log.d("Shutdown", "Device Shutdown");
                    PreferencesWrapper wrapper = new PreferencesWrapper(context);
                    wrapper.setPreferenceBooleanValue("has_been_quit", true);

                    if (phone.getConfig().getAccount(phone.getCurrentAccountId()) != null &&
                            phone.isNetworkOnline()) {
                        phone.unregister();
                    }
                    phone.destroy();
                    android.os.Process.killProcess(android.os.Process.myPid());

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Forwards the call-log row id from the broadcast to the call-log listener, or -1 when the
     * extra is missing.
     */
    private static class CallLogReceiver extends BroadcastReceiver {
        private AbtoPhone phone;

        public CallLogReceiver(AbtoPhone phone) {
            this.phone = phone;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(ACTION_CALL_LOG_ADDED)) {
                if(phone.mCallLogAddedListener != null) {
                    long callLogId = intent.getLongExtra(CALL_LOG_ID, -1);
                    phone.mCallLogAddedListener.onCallLogAdded(callLogId);
                }
            }
        }
    }

    private Handler demoTask = new Handler();
    private Runnable demoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                hangUp();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Switch video camera
     *
     * @param frontCamera to enable or disable front camera
     */
    public void switchCameraToFront(boolean frontCamera) throws RemoteException {
        // Needs a local window id from a media-state update; before one arrives the request is
        // skipped. The result is only logged.
        if(localWindowId == -1){
            return;
        }
        boolean result = mService.switchCameraToFront(localWindowId, frontCamera);
        Log.d(THIS_FILE, result ? "camera switched" : "switch error");
    }
    
    /**
     * Returns the user part of a SIP contact string, as extracted by SipUri.
     */
    public String sipUriUsername(String uri) {
    	return SipUri.getSipNumberSimpleContact(uri);
    }

    public String sipUriDomain(String uri) {
    	SipUri.ParsedSipContactInfos cInfo = SipUri.parseSipContact(uri);
    	// An empty string is returned when the parsed contact has no domain.
    	return ( (cInfo.domain != null) ? cInfo.domain : "" ); 
    }
    
    public String sipUriDisplayName(String uri) {
    	return SipUri.getDisplayedSimpleContact(uri);
    }

    /**
     * Passes the index and detail flag straight to the service; requires a connected binder.
     */
    public AbtoPhoneMediaQuality readCallMediaQuality(int index, boolean isFull) throws RemoteException {
        return mService.readCallMediaQuality(index, isFull);
    }

    /**
     * Only applies to an active call that isVideoCall reports as having video; otherwise nothing
     * is sent.
     */
    public void setSendingRtpVideo(boolean value) throws RemoteException {
        int mCallId = getActiveCallId();
        if(mCallId != INVALID_CALL_ID && isVideoCall()){
            mService.setSendingRtpVideo(mCallId,value);
        }
    }

    /**
     * Gated on an active video call, like setSendingRtpVideo, so audio-only calls are unaffected.
     */
    public void setSendingRtpAudio(boolean value) throws RemoteException {
        int mCallId = getActiveCallId();
        if(mCallId != INVALID_CALL_ID && isVideoCall()){
            mService.setSendingRtpAudio(mCallId,value);
        }
    }

    /**
     * isVideoMute is updated only when the request is sent for an active video call.
     */
    public void muteLocalVideo(boolean isMute) throws RemoteException {
        int mCallId = getActiveCallId();
        if(mCallId != INVALID_CALL_ID && isVideoCall()){
            isVideoMute = isMute;
            mService.setVideoMuteOn(mCallId, isMute);
        }
    }

    /**
     * start or stop send video stream
     */
    public void setSendingVideo(boolean value) {
        // Does nothing when video is disabled or no call is active. The change is sent as the same
        // opt_call_video option used when placing video calls.
        if (!getConfig().isVideoCallEnabled()) {
            return;
        }

        Bundle b = new Bundle();
        b.putBoolean("opt_call_video", value);

        // This local variable hides the callId field.
        int callId = getActiveCallId();
        if (callId == INVALID_CALL_ID) {
            return;
        }

        try {
            mService.updateCallOptions(callId, b);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for a session matching the active id or the not-yet-confirmed id and returns its video
     * flag. getBeforeConfirmedCallId queries the service again on each loop pass.
     */
    public boolean isVideoCall() {
        try {
            if (!mCfg.isVideoCallEnabled()) {
                return false;
            }
            int mCallId = getActiveCallId();
            SipCallSession[] sessions = mService.getCalls();
            if (sessions == null || sessions.length == 0) {
                return false;
            }
            for (SipCallSession session : sessions) {
                if (session.getCallId() == mCallId || session.getCallId() == getBeforeConfirmedCallId()) {
                    return session.mediaHasVideo();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Synchronized so concurrent refreshes do not interleave. It rebinds the renderer to the
     * active call and the capturer to window -1, then re-adds the capturer as the only child of
     * capturerParent.
     */
    public synchronized void refreshVideoView() {
        if (!getConfig().isVideoCallEnabled()) {
            return;
        }
        ABTOSipService.setVideoWindow(getActiveCallId(), renderer, false);
        ABTOSipService.setVideoWindow(-1, capturer, true);
        capturerParent.removeAllViews();
        capturerParent.addView(capturer);
    }

    /**
     * Marks the ZRTP short authentication string of the active call as verified or revoked.
     */
    public void setCallSasValidity(boolean isVerified) throws RemoteException {
    	int mCallId = getActiveCallId();
    	if(mCallId == INVALID_CALL_ID){
    		return;
    	}
    	if (isVerified) {
    		mService.zrtpSASVerified(mCallId);
    	} else {
    		mService.zrtpSASRevoke(mCallId);
    	}
    }

    /**
     * Sends a NOTIFY with event type "dialog" to the destination on the given account.
     */
    public void sendRequestNotify(long accountId, String content, String destination) throws RemoteException {
        mService.sendNotify(destination, content, accountId, "dialog");
    }

    /**
     * Stores the values and applies them now if the stack exists; otherwise the ON_INITIALIZE
     * success case applies them.
     */
    public void setMediaProtectionCallback(long protect, long unprotect) {
        protect_callback = protect;
        unprotect_callback = unprotect;
        if (isCreated()) {
            pjsua.set_media_protection_callback(protect_callback, unprotect_callback);
        }
    }

	/**
	 * Creates the executor on first call and returns the same one afterward.
	 */
	public AbtoPhoneExecutor getExecutor() {
		if (mExecutor == null) {
			mExecutor = new AbtoPhoneExecutor();
		}
		return mExecutor;
	}

	/**
	 * Runs posted Runnables one by one, in posting order, on the shared background thread so long
	 * tasks stay off the main thread.
	 */
	public static class AbtoPhoneExecutor extends Handler {
		AbtoPhoneExecutor() {
			// Use sep thread for executing task in order to exclude android main thread blockage from it.
			super(createLooper());
		}

		public void execute(Runnable task) {
			// Each task goes in as the message object with what set to 0; handleMessage only runs
			// Runnables.
			Message.obtain(this, 0, task).sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof Runnable) {
				executeInternal((Runnable) msg.obj);
			} else {
				Log.w("AbtoPhone", "can't handle msg: " + msg);
			}
		}

		/**
		 * Any Throwable is logged and not rethrown, so one failing task does not stop later tasks.
		 */
		private void executeInternal(Runnable task) {
			try {
				task.run();
			} catch (Throwable t) {
				Log.e("AbtoPhone", "run task: " + task, t);
			}
		}
	}

	/**
	 * Starts the single named HandlerThread on first use; getLooper waits until the thread's
	 * looper is ready.
	 */
	private static Looper createLooper() {
		if (executorThread == null) {
			Log.d("AbtoPhone", "Creating new handler thread");
			executorThread = new HandlerThread("SipService.Executor");
			executorThread.start();
		}
		return executorThread.getLooper();
	}

    /**
     * Returns a fixed build label string; it does not query the service.
     */
    public String version() { return "20190620"; }
    
}
