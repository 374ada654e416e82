/*
 * Runs one outgoing call through the AbtoPhone SDK and shows its status, a DTMF keypad, mute and
 * speaker toggles and a signal meter. onCreate sets up audio routing, the proximity wake lock, an
 * ongoing notification and the SDK callbacks, then registerAndCall polls every 200 ms until the
 * account is registered before dialing. SDK callbacks, GSM phone-state events, key presses and the
 * end button all lead to endDataCall, which runs the hang-up retry loop, returns the call length
 * as the "duration" result and tears everything down through resetAll. The static flags
 * abtoRegistered, isActive, incomingGSMWasAnswered and bluetoothWasJustConnected are shared by
 * every instance of the activity.
 */
package com.zenvevo.AVTMobile.call;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetAccountInfoTask;
import com.zenvevo.AVTMobile.classes.AvtPhoneNumber;
import com.zenvevo.AVTMobile.customViews.MyTimerTextView;
import com.zenvevo.AVTMobile.customViews.SignalLevelView;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.AVTConstants;
import com.zenvevo.AVTMobile.utils.RateThisApp;
import com.zenvevo.AVTMobile.utils.Utils;
import com.zenvevo.AVTMobile.utils.imageLoader.ImageHelper;

import java.util.ArrayList;
import java.util.List;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnRegistrationListener;
import org.welrivel.utils.Log;

public class DataCallActivity extends BaseActivity implements View.OnClickListener, AVTConstants {
    private static final String TAG = "DataCallActivity";

    /**
     * Delay in milliseconds (30 s) before endCallDelayed runs after the SDK reports a local hold.
     */
    private static final long END_CALL_AFTER_HOLD = 30000;

    /**
     * The same id posts the notification in buildNotification and cancels it in resetAll, so both
     * must use this constant.
     */
    private final static int DATA_CALL_NOTIFICATION_ID = 124;

    /**
     * Every delayed runnable is posted on this handler, and each removeCallbacks call only cancels
     * posts made on this same instance.
     */
    private Handler mHandler;

    private View mHideKeypadButton;

    private View mKeypadLayout;

    private TextView callStatusTextView;
    private MyTimerTextView mCallTimeTextView;

    private View mEndButton;

    private View mMiddleLayout;

    private EditText mDtmfEdittext;

    /**
     * init overwrites this with the intent extra, which is null when the extra is missing.
     */
    private String mCallNumber = "";

    private StartCallRunnable startCallRunnable;

    private View mBgMap;

    private ImageView mContactPic;

    private ProgressDialog endCallProgressDialog;

    /**
     * used to detect GSM call state and signal strength changes
     */
    private TelephonyManager telephonyManager;

    /**
     * Static, so the value outlives a single instance; when it is true, the SDK's ACTIVE hold
     * state ends the data call instead of resuming it.
     */
    private static boolean incomingGSMWasAnswered = false;

    /**
     * True only from the connected callback until endAbtoCall; it gates DTMF tones and whether an
     * incoming GSM call puts the data call on hold or ends it.
     */
    private boolean callConnected = false;

    private NotificationManager mNotificationManager;

    /**
     * Written by SDK callbacks and read by HangCallRunnabel on the handler thread. Once it is set,
     * the hang-up retry loop stops rescheduling.
     */
    private volatile boolean disconnected = false;

    private volatile boolean ringing = false;

    private volatile boolean onSessionProgress = false;

    /**
     * Stays false until startCall dials; HangCallRunnabel then finishes the activity without
     * trying to hang up.
     */
    private volatile boolean callingStarted = false;

    private volatile boolean answered = false;

    /**
     * It say will we or not do call (used for data calling)
     */
    private boolean dialAfterRegister = false;

    /**
     * Static; set when a headset connects so initBroadcastReceivers sets up SCO even when A2DP is
     * off.
     */
    private static boolean bluetoothWasJustConnected = false;

    private BluetuthConnectedReceiver bluetuthConnectedReceiver = null;

    private ScoStateUpdateReceiver scoStateUpdateReceiver = null;

    private AudioManager audioManager;

    //sensor
    private PowerManager.WakeLock wakeLock;

    /**
     * Null on devices with no proximity sensor; wakeLock is then never created, so every wakeLock
     * use is guarded by a null check on this field.
     */
    private Sensor mSensor;

    //signal level
    private WifiManager mWifiManager;

    /**
     * Computed once in onCreate; the signal code treats 1 as Wi-Fi and 2 as mobile carrier, and
     * any other value shows no updates.
     */
    private int mConnectionType;

    private SignalLevelView mSignalLevel;

    private static final boolean DEBUG = false;

    private AbtoPhone abtoPhone;

    private IncomingGSMCallListener incomingGSMCallListener;

    private ArrayList<View> allViewsList;

    private ImageButton muteButton;

    private ImageButton speakerButton;

    /**
     * Set by every end path through endDataCall, not only the button. Once set, it blocks dialing
     * and the ringing status text, and makes a late connect end at once.
     */
    private boolean endCallWasPressed = false;

    private HangCallRunnabel hangCallRunnabel;

    /**
     * Static volatile because registration callbacks set it while StartCallRunnable polls it from
     * the handler.
     */
    private static volatile boolean abtoRegistered = false;

    /**
     * True from onCreate until onDestroy; onRegistered uses it to undo a registration that
     * completes after the screen is gone.
     */
    private static volatile boolean isActive = false;

    /**
     * The order matters: init must bind the views before registerAndCall writes the status text,
     * and initAbto must assign abtoPhone before it is registered or dialed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so a registration callback arriving during setup does not unregister the
        // account.
        isActive = true;
        setContentView(R.layout.activity_data_call);

        // Built now but shown only 3 s after the first end request, via showEndCallProgressDialog.
        endCallProgressDialog = new ProgressDialog(this);
        endCallProgressDialog.setMessage(getString(R.string.data_call_end_call_message));
        endCallProgressDialog.setCancelable(false);
        endCallWasPressed = false;

        mHandler = App.getInstance().getUiHandler();

        hangCallRunnabel = new HangCallRunnabel();

        startCallRunnable = new StartCallRunnable();

        allViewsList = new ArrayList<>();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        configAudioManager();

        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        //create the sensor manager
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (mSensor != null) {
            PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // Created here but acquired in onResume and released in onPause and resetAll.
            wakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Abto");
        }

        // Read only by the signal meter code; it is not refreshed if the connection changes during
        // the call.
        mConnectionType = Utils.chkConnectionStatus(this);

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        init();

        buildNotification();

        initAbto();
        registerAndCall();

        incomingGSMCallListener = new IncomingGSMCallListener();
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // resetAll later passes LISTEN_NONE to this listener to stop both call-state and signal
        // updates.
        telephonyManager.listen(incomingGSMCallListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CALL_STATE);

        initBroadcastReceivers();

    }

    /**
     * registerAbto with force=false registers only if the phone is active and not yet registered.
     * The runnable is then run once synchronously; removeCallbacks first drops any earlier post,
     * so only one polling chain exists.
     */
    private void registerAndCall() {
        callStatusTextView.setText(getString(R.string.data_call_calling_via));
        registerAbto(abtoPhone, false);
        mHandler.removeCallbacks(startCallRunnable);
        startCallRunnable.run();
    }

    /**
     * Called from onCreate and again from BluetuthConnectedReceiver when a headset connects. The
     * null checks register each receiver at most once, and the SCO receiver is only set up while
     * A2DP is on or a headset has just connected.
     */
    private void initBroadcastReceivers() {
        if (audioManager.isBluetoothA2dpOn() || bluetoothWasJustConnected) {
            if (scoStateUpdateReceiver == null) {
                scoStateUpdateReceiver = new ScoStateUpdateReceiver();
                IntentFilter filter = new IntentFilter();
                // The ICS check picks ACTION_SCO_AUDIO_STATE_UPDATED on newer releases and
                // ACTION_SCO_AUDIO_STATE_CHANGED on older ones.
                if (Utils.hasICS()) {
                    filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                } else {
                    filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
                }
                registerReceiver(scoStateUpdateReceiver, filter);
            }

            // SCO is started only when the platform allows it outside a telephony call; a failure
            // is reported and does not stop setup.
            if (audioManager.isBluetoothScoAvailableOffCall()) {
                try {
                    audioManager.startBluetoothSco();
                } catch (Exception ex) {
                    trackException(ex);
                }
            }
        }

        if (Utils.hasHoneycomb()) {
            if (bluetuthConnectedReceiver == null) {
                bluetuthConnectedReceiver = new BluetuthConnectedReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                registerReceiver(bluetuthConnectedReceiver, filter);
            }
        }
    }

    /**
     * Each receiver is nulled after unregistering, so the second resetAll (from onDestroy after
     * endDataCall) skips it. unregisterReceiver throws IllegalArgumentException for a receiver
     * that is not registered, and resetAll catches it.
     */
    private void unInitBroadcastReceivers() throws IllegalArgumentException {
        if (scoStateUpdateReceiver != null) {
            unregisterReceiver(scoStateUpdateReceiver);
            scoStateUpdateReceiver = null;
        }
        if (bluetuthConnectedReceiver != null) {
            unregisterReceiver(bluetuthConnectedReceiver);
            bluetuthConnectedReceiver = null;
        }
    }

    /**
     * Undoes configAudioManager: it sets normal audio mode and unregisters the same media-button
     * component.
     */
    private void resetAudionManager() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this.getPackageName(), RemoteControlReceiver.class.getName()));
    }

    /**
     * Jelly Bean and later get MODE_IN_COMMUNICATION, older releases MODE_IN_CALL. Registering
     * RemoteControlReceiver routes headset media buttons to it during the call.
     */
    private void configAudioManager() {
        if (Utils.hasJellyBean()) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
        audioManager.registerMediaButtonEventReceiver(new ComponentName(this.getPackageName(), RemoteControlReceiver.class.getName()));
    }

    /**
     * Posts an ongoing notification whose tap reopens this activity. CLEAR_TOP with SINGLE_TOP
     * brings back the running instance rather than starting a new call screen.
     */
    private void buildNotification() {
        Bitmap bmLargeIcon = ImageHelper.getNotificationLargeIcon();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_notification).setTicker(getString(R.string.app_name)).setLargeIcon(bmLargeIcon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.data_call_notification_text));

        Intent notificationIntent = new Intent(this, DataCallActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 3214, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(DATA_CALL_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * The isHeld check matters because wake locks are reference counted by default, so a second
     * acquire would need a second release. The 10-minute timeout bounds the hold if it is never
     * released.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mSensor != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            }
        }
        // Starts the signal meter 300 ms after resume; the updater reschedules itself only on
        // Wi-Fi.
        mHandler.postDelayed(signalStrainghtUpdater, 300);
    }

    /**
     * Reads the call extras, binds the views and collects the main controls in allViewsList, which
     * disableAllButtons turns off at the end. The digit keys are not in that list; they stop
     * acting because sendTone needs callConnected.
     */
    private void init() {

        mCallNumber = getIntent().getStringExtra("com.avtmobile.call_number");
        dialAfterRegister = getIntent().getBooleanExtra("com.avtmobile.data_call_dial_after_register", false);
        String mContactName = getIntent().getStringExtra("com.avtmobile.call_contact_name");

        mMiddleLayout = findViewById(R.id.data_call_middle_layout);
        mKeypadLayout = findViewById(R.id.data_call_keypad_layout);
        mEndButton = findViewById(R.id.data_call_end_button);
        mEndButton.setOnClickListener(this);
        allViewsList.add(mEndButton);
        mHideKeypadButton = findViewById(R.id.data_call_hide_keypad_button);
        mHideKeypadButton.setOnClickListener(this);
        allViewsList.add(mHideKeypadButton);

        muteButton = findViewById(R.id.data_call_mute_button);
        muteButton.setOnClickListener(this);
        allViewsList.add(muteButton);
        speakerButton = findViewById(R.id.data_call_speaker_button);
        speakerButton.setOnClickListener(this);
        allViewsList.add(speakerButton);

        mBgMap = findViewById(R.id.data_call_map_image);

        mContactPic = findViewById(R.id.data_call_photo);

        long contactId = getIntent().getLongExtra("com.avtmobile.call_contact_id", -1L);

        ImageHelper.initContactDetailPhoto(this, contactId, mContactPic);

        mSignalLevel = findViewById(R.id.data_call_signal_level);

        findViewById(R.id.data_call_one).setOnClickListener(this);
        findViewById(R.id.data_call_two).setOnClickListener(this);
        findViewById(R.id.data_call_three).setOnClickListener(this);
        findViewById(R.id.data_call_four).setOnClickListener(this);
        findViewById(R.id.data_call_five).setOnClickListener(this);
        findViewById(R.id.data_call_six).setOnClickListener(this);
        findViewById(R.id.data_call_seven).setOnClickListener(this);
        findViewById(R.id.data_call_eight).setOnClickListener(this);
        findViewById(R.id.data_call_nine).setOnClickListener(this);
        findViewById(R.id.data_call_zero).setOnClickListener(this);
        findViewById(R.id.data_call_asterisk).setOnClickListener(this);
        findViewById(R.id.data_call_hash).setOnClickListener(this);

        View keypadButton = findViewById(R.id.data_call_keypad_button);
        keypadButton.setOnClickListener(this);
        allViewsList.add(keypadButton);

        mDtmfEdittext = findViewById(R.id.data_call_dtmf_number);

        mDtmfEdittext.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));

        Utils.disableSoftInputFromAppearing(mDtmfEdittext);

        mMiddleLayout.setVisibility(View.VISIBLE);
        mKeypadLayout.setVisibility(View.GONE);
        mHideKeypadButton.setVisibility(View.GONE);
        mDtmfEdittext.setVisibility(View.GONE);

        TextView mNumberTextView = findViewById(R.id.data_call_number_textview);
        mNumberTextView.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_LIGHT));
        // The contact name is shown when it is non-empty; otherwise the raw number is shown.
        if (mContactName != null && mContactName.length() > 0) {
            mNumberTextView.setText(mContactName);
        } else {
            mNumberTextView.setText(mCallNumber);
        }

        callStatusTextView = findViewById(R.id.data_call_status_textview);
        callStatusTextView.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));

        mCallTimeTextView = findViewById(R.id.data_call_time_textview);
        mCallTimeTextView.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));

        //configure layout based on screen size
        if (Utils.getScreenInches(this) < 4) {
            // On screens under 4 inches, the keypad height is set to 270 dp and the DTMF text to
            // 20 dp.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mKeypadLayout.getLayoutParams();
            params.height = Utils.dpToPx(this, 270);
            mDtmfEdittext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        }

    }

    /**
     * Wires every SDK callback before any registration or dial, so no early event is missed.
     */
    private void initAbto() {
        AbtoApplication application = (AbtoApplication) getApplication();
        abtoPhone = application.getAbtoPhone();

        Log.setLogLevel(this, 2);

        abtoPhone.setRemoteAlertingListener((accountId, remoteAlertingCode) -> {
            switch (remoteAlertingCode) {
                // 183 is SIP Session Progress and 180 is Ringing; either one, like the answer, lets
                // a later hang-up be sent instead of retried.
                case 183:
                    onSessionProgress = true;
                    break;
                case 180:
                    ringing = true;
                    if (!endCallWasPressed) {
                        callStatusTextView.setText(getString(R.string.data_call_ringing));
                    }
                    break;
                default:
                    break;
            }
        });

        // Losing the network ends the call with a network-error message; regaining it does nothing
        // here.
        abtoPhone.setNetworkEventListener((networkAvailable, networkType) -> {
            if (!networkAvailable) {
                endDataCall(R.string.data_call_network_error);
            }
        });

        abtoPhone.setOnCallHeldListener(callHeldState -> {
            switch (callHeldState) {
                case LOCAL_HOLD:
                    // A call held locally is retrieved after 30 seconds unless it becomes active
                    // or ends first (resetAll), and endCallDelayed marks the GSM call as answered.
                    mHandler.postDelayed(endCallDelayed, END_CALL_AFTER_HOLD);
                    break;
                // Returning to ACTIVE cancels the pending retrieve. If a GSM call was answered
                // meanwhile (OFFHOOK or endCallDelayed), the resumed data call is ended right
                // away.
                case ACTIVE:
                    mHandler.removeCallbacks(endCallDelayed);
                    if (incomingGSMWasAnswered) {
                        endDataCall(R.string.data_call_ended);
                    }
                    break;
                case ERROR:
                    endDataCall(R.string.data_call_ended);
                    break;
                default:
                    break;
            }
        });

        // answered is set before the endCallWasPressed check, so a call that connects after the
        // user ended it can still be hung up by HangCallRunnabel.
        abtoPhone.setCallConnectedListener(remoteContact -> {
            answered = true;
            if (endCallWasPressed) {
                endDataCall(R.string.data_call_ended);
                return;
            }
            callConnected = true;
            callStatusTextView.setText(getString(R.string.data_call_connected));
            mCallTimeTextView.startTimer();
            mCallTimeTextView.setVisibility(View.VISIBLE);
            RateThisApp.successfulCallMade(App.getInstance().getApplicationContext());
        });

        // disconnected is set before endDataCall, so the hang-up loop started there stops instead
        // of retrying; the account is then unregistered and the screen closed.
        abtoPhone.setCallDisconnectedListener((remoteContact, callId, statusCode) -> {
            disconnected = true;
            endDataCall(R.string.data_call_ended);
            unRegisterAbto(abtoPhone);
            finish();
        });

        // The codes are SIP responses: 404 Not Found and 484 Address Incomplete show wrong number,
        // 480 Temporarily Unavailable shows no answer, 486 Busy Here shows line busy, and 0 is
        // ignored. Any other code ends the call, and it also closes the screen here only if no
        // ringing was seen.
        abtoPhone.setCallErrorListener((remoteContact, statusCode, statusText) -> {
            switch (statusCode) {
                case 0:
                    break;
                case 404:
                    endDataCall(R.string.data_call_wrong_number);
                    break;
                case 480:
                    endDataCall(R.string.data_call_no_answer);
                    break;
                case 486:
                    endDataCall(R.string.data_call_line_busy);
                    break;
                case 484:
                    endDataCall(R.string.data_call_wrong_number);
                    break;
                default:
                    endDataCall(R.string.data_call_disconnected);
                    if (!ringing) {
                        unRegisterAbto(abtoPhone);
                        finish();
                    }
                    break;
            }
        });

        // On registration, the account is unregistered again at once if the activity has been
        // destroyed. A failure with status 401 or 500 triggers another registration through
        // Utils.registerSipAccount.
        abtoPhone.setRegistrationStateListener(new OnRegistrationListener() {
            @Override
            public void onRegistered(long accId) {
                abtoRegistered = true;
                if (!isActive()) {
                    unRegisterAbto(abtoPhone);
                }
            }

            @Override
            public void onUnRegistered(long accId) {
                abtoRegistered = false;
            }

            @Override
            public void onRegistrationFailed(long accId, int statusCode, String statusText) {
                if (statusCode == 401 || statusCode == 500) {
                    Utils.registerSipAccount(abtoPhone);
                }
            }
        });
    }

    /**
     * Dials only when the intent asked to dial after registering and nothing has ended the call.
     * callingStarted is set before dialing, so from this point HangCallRunnabel treats the call as
     * started. The number is cleaned by AvtPhoneNumber and the account id is narrowed to int.
     */
    private void startCall() {
        if (dialAfterRegister && !endCallWasPressed) {
            try {
                callingStarted = true;
                abtoPhone.startCall(AvtPhoneNumber.getCleanValue(mCallNumber), (int) abtoPhone.getCurrentAccountId());
            } catch (Exception e) {
                endDataCall(R.string.data_call_ended);
                trackException(e);
            }
        }
    }

    /**
     * Restores the call view and clears the typed DTMF digits, so reopening the keypad starts
     * empty; showKeypad below is its exact mirror.
     */
    private void hideKeypad() {
        mMiddleLayout.setVisibility(View.VISIBLE);
        mContactPic.setVisibility(View.VISIBLE);
        mSignalLevel.setVisibility(View.VISIBLE);
        mBgMap.setVisibility(View.VISIBLE);
        mKeypadLayout.setVisibility(View.GONE);
        mHideKeypadButton.setVisibility(View.GONE);
        mDtmfEdittext.setVisibility(View.GONE);
        mDtmfEdittext.setText("");
    }

    private void showKeypad() {
        mMiddleLayout.setVisibility(View.GONE);
        mContactPic.setVisibility(View.GONE);
        mSignalLevel.setVisibility(View.GONE);
        mBgMap.setVisibility(View.GONE);
        mKeypadLayout.setVisibility(View.VISIBLE);
        mHideKeypadButton.setVisibility(View.VISIBLE);
        mDtmfEdittext.setVisibility(View.VISIBLE);
    }

    /**
     * Mute and speaker first flip the button's selected state and then apply the new state, so the
     * UI and the audio stay in step. Each digit key sends its matching DTMF character.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.data_call_end_button:
                endDataCall(R.string.data_call_ended);
                break;
            case R.id.data_call_keypad_button:
                showKeypad();
                break;
            case R.id.data_call_hide_keypad_button:
                hideKeypad();
                break;
            case R.id.data_call_mute_button:
                muteButton.setSelected(!muteButton.isSelected());
                muteMicrophon(muteButton.isSelected());
                break;
            case R.id.data_call_speaker_button:
                speakerButton.setSelected(!speakerButton.isSelected());
                enableSpeaker(speakerButton.isSelected());
                break;

            case R.id.data_call_one:
                sendTone('1');
                break;
            case R.id.data_call_two:
                sendTone('2');
                break;
            case R.id.data_call_three:
                sendTone('3');
                break;
            case R.id.data_call_four:
                sendTone('4');
                break;
            case R.id.data_call_five:
                sendTone('5');
                break;
            case R.id.data_call_six:
                sendTone('6');
                break;
            case R.id.data_call_seven:
                sendTone('7');
                break;
            case R.id.data_call_eight:
                sendTone('8');
                break;
            case R.id.data_call_nine:
                sendTone('9');
                break;
            case R.id.data_call_zero:
                sendTone('0');
                break;
            case R.id.data_call_asterisk:
                sendTone('*');
                break;
            case R.id.data_call_hash:
                sendTone('#');
                break;

            default:
                break;
        }
    }

    /**
     * Tones are sent only while connected, and a digit is added to the field only after the SDK
     * call succeeds.
     */
    private void sendTone(char tone) {
        if (callConnected) {
            try {
                abtoPhone.sendTone(tone);
                onCharacterPressed(tone);
            } catch (Exception e) {
                trackException(e);
            }
        }
    }

    /**
     * Moving the selection to the end keeps the newest digit visible.
     */
    private void onCharacterPressed(char ch) throws Exception {
        mDtmfEdittext.setText(mDtmfEdittext.getText().toString() + ch);
        mDtmfEdittext.setSelection(mDtmfEdittext.getText().length());
    }

    private void muteMicrophon(boolean val) {
        try {
            abtoPhone.setMicrophoneMute(val);
        } catch (Exception e) {
            trackException(e);
        }
    }

    private void enableSpeaker(final boolean val) {
        audioManager.setSpeakerphoneOn(val);

    }

    /**
     * After stopping, the final time blinks: hidden at 500 ms, shown at 1000, hidden at 1500 and
     * shown at 2000, so it ends visible.
     */
    private void stopTimer() {
        if (mCallTimeTextView.isTimerStarted()) {
            mCallTimeTextView.stopTimer();
            mCallTimeTextView.postDelayed(() -> mCallTimeTextView.setVisibility(View.INVISIBLE), 500);
            mCallTimeTextView.postDelayed(() -> mCallTimeTextView.setVisibility(View.VISIBLE), 1000);
            mCallTimeTextView.postDelayed(() -> mCallTimeTextView.setVisibility(View.INVISIBLE), 1500);
            mCallTimeTextView.postDelayed(() -> mCallTimeTextView.setVisibility(View.VISIBLE), 2000);
        }
    }

    /**
     * Mirrors onResume, so the screen is not kept off by proximity while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mSensor != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * On Wi-Fi it reads the RSSI and repeats every 2 s until resetAll removes it. On other
     * connection types it runs once and does nothing; mobile levels come from
     * onSignalStrengthsChanged instead.
     */
    private final Runnable signalStrainghtUpdater = new Runnable() {
        @Override
        public void run() {
            mSignalLevel.setRootView(mContactPic);
            // 1 - connected via wifi
            if (mConnectionType == 1) {
                int rssi = mWifiManager.getConnectionInfo().getRssi();
                mSignalLevel.update(rssi);
                mHandler.postDelayed(signalStrainghtUpdater, 2000);
            }
        }
    };

    /**
     * An incoming GSM call while connected holds the data call (holdRetriveCall) and sets
     * callHoldwasDone. If the GSM call is then answered (OFFHOOK), incomingGSMWasAnswered is set
     * before holdRetriveCall is called again, so the ACTIVE state ends the data call. If it ends
     * unanswered (IDLE), the flag is cleared and the data call resumes. Ringing before the data
     * call connects ends the data call.
     */
    private class IncomingGSMCallListener extends PhoneStateListener {

        private boolean callHoldwasDone = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (callHoldwasDone) {
                        callHoldwasDone = false;
                        incomingGSMWasAnswered = false;
                        try {
                            abtoPhone.holdRetriveCall();
                        } catch (Exception ex) {
                            endDataCall(R.string.data_call_ended);
                            trackException(ex);
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (callHoldwasDone) {
                        callHoldwasDone = false;
                        incomingGSMWasAnswered = true;
                        try {
                            abtoPhone.holdRetriveCall();
                        } catch (Exception ex) {
                            endDataCall(R.string.data_call_ended);
                            trackException(ex);
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (callConnected) {
                        try {
                            abtoPhone.holdRetriveCall();
                            callHoldwasDone = true;
                        } catch (Exception ex) {
                            endDataCall(R.string.data_call_ended);
                            trackException(ex);
                        }
                    } else {
                        endDataCall(R.string.data_call_ended);
                    }
                default:
                    break;
            }
        }

        /**
         * For GSM, the ASU value is turned into dBm as -113 + 2·asu and then shifted by 20; for
         * example, asu 10 gives -113 + 20 + 20 = -73. CDMA uses getCdmaDbm as is. Only mobile
         * connections (type 2) update the meter.
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // 2 - connected via mobile carrier
            if (mConnectionType == 2) {
                int signalStrengthVal;
                if (signalStrength.isGsm()) {
                    signalStrengthVal = -113 + 2 * signalStrength.getGsmSignalStrength() + 20;
                } else {
                    signalStrengthVal = signalStrength.getCdmaDbm();
                }
                mSignalLevel.setRootView(mContactPic);
                mSignalLevel.update(signalStrengthVal);
            }
        }
    }

    private class ScoStateUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When SCO connects, SCO routing is turned on now and set again after 100 ms and 200
            // ms through setBluetoothScoOnDelied.
            if (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0) == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                audioManager.setBluetoothScoOn(true);
                mHandler.postDelayed(setBluetoothScoOnDelied, 100);
                mHandler.postDelayed(setBluetoothScoOnDelied, 200);
            }
        }
    }

    private final Runnable setBluetoothScoOnDelied = new Runnable() {

        @Override
        public void run() {
            audioManager.setBluetoothScoOn(true);
        }
    };

    /**
     * Posted by LOCAL_HOLD and cancelled by ACTIVE and by resetAll. Because it sets
     * incomingGSMWasAnswered, the ACTIVE state that follows the retrieve ends the data call.
     */
    private final Runnable endCallDelayed = new Runnable() {

        @Override
        public void run() {
            incomingGSMWasAnswered = true;
            try {
                abtoPhone.holdRetriveCall();
            } catch (Exception ex) {
                endDataCall(R.string.data_call_ended);
                trackException(ex);
            }
        }
    };

    /**
     * When a headset connects, the flag is set and initBroadcastReceivers runs again, so the SCO
     * receiver is added and SCO started. When it disconnects, SCO is stopped and the flag cleared,
     * so a later setup skips SCO unless A2DP is on.
     */
    private class BluetuthConnectedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
            switch (state) {
                case BluetoothHeadset.STATE_CONNECTED:
                    bluetoothWasJustConnected = true;
                    initBroadcastReceivers();
                    break;
                case BluetoothHeadset.STATE_DISCONNECTED:
                    bluetoothWasJustConnected = false;
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                default:
                    break;
            }
        }
    }

    private void setEndCallMessage(int msgId) {
        callStatusTextView.setText(getString(msgId));
    }

    /**
     * This can run several times for one call (button, then the disconnect callback), so only the
     * first run schedules the progress dialog. The timer text must be minutes:seconds: "02:15"
     * gives 2·60 + 15 = 135 seconds as the "duration" result.
     */
    private void endDataCall(int msgId) {
        if (!endCallWasPressed) {
            mHandler.postDelayed(showEndCallProgressDialog, 3000);
        }
        endCallWasPressed = true;
        endAbtoCall();
        setEndCallMessage(msgId);
        Intent data = new Intent();
        String[] time = mCallTimeTextView.getText().toString().split(":");
        int duration = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
        data.putExtra("duration", duration);
        setResult(Activity.RESULT_OK, data);
        resetAll();
    }

    private void endDataCallOnUiThread(final int msgId) {
        runOnUiThread(() -> endDataCall(msgId));
    }

    /**
     * Hides the keypad first, so the DTMF field is cleared and the call view is back, then
     * disables every control in allViewsList.
     */
    private void disableAllButtons() {
        hideKeypad();
        for (View view : allViewsList) {
            view.setEnabled(false);
        }
    }

    /**
     * show() throws BadTokenException if the window is already gone by the time this runs; that
     * case is only reported.
     */
    private final Runnable showEndCallProgressDialog = new Runnable() {
        @Override
        public void run() {
            try {
                endCallProgressDialog.show();
            } catch (WindowManager.BadTokenException ex) {
                trackException(ex);
            }
        }
    };

    /**
     * Runs from both endDataCall and onDestroy, so each step must cope with a second run:
     * receivers are nulled, the wake lock is checked with isHeld, and removeCallbacks does nothing
     * when no post is pending. It ends by refreshing account info through an async task.
     */
    private void resetAll() {
        telephonyManager.listen(incomingGSMCallListener, PhoneStateListener.LISTEN_NONE);
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        mHandler.removeCallbacks(signalStrainghtUpdater);
        mHandler.removeCallbacks(endCallDelayed);
        incomingGSMWasAnswered = false;
        try {
            unInitBroadcastReceivers();
        } catch (IllegalArgumentException ex) {
            trackException(ex);
        }
        resetAudionManager();
        if (mSensor != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        disableAllButtons();
        mNotificationManager.cancel(DATA_CALL_NOTIFICATION_ID);
        dialAfterRegister = false;
        enableSpeaker(false);
        stopTimer();
        NewAsyncTaskManager.getInstance().runAsyncTask(new GetAccountInfoTask(this));
    }

    /**
     * callConnected is cleared first, so DTMF and GSM hold handling stop. Any pending retry is
     * removed before one synchronous attempt, so only one retry chain runs. count is never reset,
     * so repeated calls share one retry limit.
     */
    private void endAbtoCall() {
        callConnected = false;
        mHandler.removeCallbacks(hangCallRunnabel);
        hangCallRunnabel.run();
    }

    /**
     * The hang-up is retried until the call is disconnected, hangUp succeeds during ringing,
     * session progress or once answered, or the retry limit is reached.
     */
    private class HangCallRunnabel implements Runnable {
        private int count = 0;

        @Override
        public void run() {
            // If nothing was dialed, there is no call to hang up, so the screen simply closes.
            if (!callingStarted) {
                mHandler.removeCallbacks(hangCallRunnabel);
                finish();
                return;
            }

            if (!disconnected) {
                // A successful hangUp returns without rescheduling, which ends the loop. Before
                // ringing, session progress or the answer, and after a failed hangUp, it falls
                // through to the 100 ms retry.
                if (ringing || onSessionProgress || answered) {
                    try {
                        abtoPhone.hangUp();
                        return;
                    } catch (Exception e) {
                        trackException(e);
                    }
                }
                count++;
                // give up after 250 retries (100 ms apart) and kill the sip stack
                if (count > 100 * 2.5) {
                    mHandler.removeCallbacks(hangCallRunnabel);
                    forceKill();
                }
                mHandler.postDelayed(hangCallRunnabel, 100);
            } else {
                mHandler.removeCallbacks(hangCallRunnabel);
            }
        }
    }

    /**
     * Polls registration every 200 ms until isAbtoRegistered is true, then dials once. Polling
     * stops being rescheduled once the call is ended, though the checks below still run on that
     * pass.
     */
    private class StartCallRunnable implements Runnable {
        private final int maxTry = 100;
        private int count = 0;

        @Override
        public void run() {
            if (!endCallWasPressed) {
                if (isAbtoRegistered()) {
                    mHandler.removeCallbacks(startCallRunnable);
                    startCall();
                } else {
                    mHandler.postDelayed(startCallRunnable, 200);
                }
            }

            // (count / 20) > 0 requires count ≥ 20, and count % 25 == 0 then forces a
            // re-registration at counts 25, 50, 75 and 100 while still unregistered.
            if ((count / 20) > 0 && count % 25 == 0 && !isAbtoRegistered()) {
                registerAbto(abtoPhone, true);
            }

            // After more than 100 tries, about 20 s at 200 ms apart, an unregistered account ends
            // the call and kills the SIP stack.
            if (count > maxTry && !isAbtoRegistered()) {
                endDataCall(R.string.data_call_ended);
                forceKill();
            }

            count++;
        }
    }

    /**
     * A dialog already on screen is dismissed; otherwise its pending show is cancelled, so it
     * cannot appear on a dead window. resetAll runs again here for a screen closed without
     * endDataCall.
     */
    @Override
    protected void onDestroy() {
        if (endCallProgressDialog.isShowing()) {
            endCallProgressDialog.dismiss();
        } else {
            mHandler.removeCallbacks(showEndCallProgressDialog);
        }
        resetAll();
        unRegisterAbto(abtoPhone);
        isActive = false;
        setResult(Activity.RESULT_OK, new Intent());
        super.onDestroy();
    }

    private static boolean isActive() {
        return isActive;
    }

    /**
     * Back presses are ignored, so Back cannot dismiss the call screen.
     */
    @Override
    public void onBackPressed() {
        //disable back button
    }

    //to kill sip stack
    private void forceKill() {

        try {
            abtoPhone.destroy();
        } catch (Exception e) {
            trackException(e);
        }

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        int pid = 0;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals("com.zenvevo.AVTMobile:sipStack")) {
                pid = appProcess.pid;
            }
        }

        if (pid != 0) {
            Process.killProcess(pid);
        }

        Process.killProcess(Process.myPid());
    }

    /**
     * Headset hook, media play or pause and the call key end the call and consume the event; other
     * keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        android.util.Log.d("abto", event.toString());
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_CALL
                ) {
            endDataCall(R.string.data_call_ended);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onHeadSetHook() {
        endDataCall(R.string.data_call_ended);
    }

    /**
     * register sip account
     *
     * @param abtoPhone abto object
     */
    private void registerAbto(AbtoPhone abtoPhone, boolean force) {
        if (abtoPhone.isActive() && !isAbtoRegistered() || force) {
            if (!isAbtoRegistered()) {
                try {
                    abtoPhone.register();
                } catch (Exception e) {
                    trackException(e);
                }
            }
        }
    }

    /**
     * The flag is cleared only if unregister does not throw; the onUnRegistered callback also
     * clears it.
     */
    private void unRegisterAbto(AbtoPhone abtoPhone) {
        if (isAbtoRegistered()) {
            try {
                abtoPhone.unregister();
                abtoRegistered = false;
            } catch (Exception e) {
                trackException(e);
            }
        }
    }

    private boolean isAbtoRegistered() {
        return abtoRegistered;
    }

    /**
     * Errors caught anywhere in this class are reported to analytics under TAG instead of being
     * rethrown.
     */
    private static void trackException(Throwable ex) {
        AvtGoogleAnalitics.trackException(ex, TAG);
    }
}
