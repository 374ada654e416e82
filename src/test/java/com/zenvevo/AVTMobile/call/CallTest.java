/*
 * Drives the calling screens end to end under Robolectric, starting each screen from the intent
 * the previous one really started: RouterActivity, then MainActivity, KeypadActivity,
 * PrepareCallActivity and DataCallActivity. A finished screen's result reaches its caller only
 * when returnResult hands it over, so the tests pass results back by hand, newest screen first.
 * Every controller made through open is kept in opened, and closeScreens destroys them newest
 * first before stopping StubServers. Progress is awaited by polling with waitFor. Timers and
 * request timeouts are driven by moving the main looper's clock with idleFor.
 */
package com.zenvevo.AVTMobile.call;

import static com.zenvevo.AVTMobile.AppTestSupport.idle;
import static com.zenvevo.AVTMobile.AppTestSupport.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.AppTestSupport;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.MainActivity;
import com.zenvevo.AVTMobile.activities.RouterActivity;
import com.zenvevo.AVTMobile.providers.AreaCodesContentProvider;
import com.zenvevo.AVTMobile.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.welrivel.service.ABTOSipService;

import stubserver.StubServers;

/**
 * Calls made by a signed-up UK user from the keypad, on the stand-in servers and the stand-in SIP
 * engine: destination and rate while typing, a refused and an allowed data call (rings, connects,
 * DTMF, mute, hang up, recent, rating), a tel: link, a call through the access number (on line and
 * off line), and a headset key ending a call.
 */
@RunWith(RobolectricTestRunner.class)
// the call timer (MyTimerTextView) reads System.currentTimeMillis: instrumented, it follows the looper's clock
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = "com.zenvevo.AVTMobile.customViews")
public class CallTest {

    /**
     * The signed-up user's number. StubServers.callRating also uses it as the key under which the
     * rating is stored.
     */
    private static final String PHONE = "+447700900123";
    /**
     * Indexed by digit value: dial looks up a character c as KEYS[c - '0'], so the order must stay
     * 0 to 9. For example, '7' gives index 7, which is keypad_7.
     */
    private static final int[] KEYS = {R.id.keypad_0, R.id.keypad_1, R.id.keypad_2, R.id.keypad_3, R.id.keypad_4,
            R.id.keypad_5, R.id.keypad_6, R.id.keypad_7, R.id.keypad_8, R.id.keypad_9};

    /**
     * Controllers in the order they were opened. closeScreens walks this list backwards.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** Signed up as CodeVerificationActivity leaves it: logged in, SIP account added, permissions given. */
    @Before
    public void signedUpUser() throws Exception {
        // The profile must exist before the SIP account is registered on the App singleton's phone
        // object, which every data call in these tests uses.
        AppTestSupport.signedUpWithProfile(PHONE);
        Utils.registerSipAccount(((App) App.getInstance()).getAbtoPhone());
    }

    @After
    public void closeScreens() {
        // Screens are closed newest first, so a screen goes before the one that started it.
        // Controllers a test has already destroyed are skipped. This matters for the tel: test,
        // which calls closeScreens itself and then meets the same list again in @After.
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = opened.get(i);
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Work posted by the destroyed screens runs before StubServers stops.
        idle();
        StubServers.stop();
    }

    @Test
    public void keypadShowsDestinationAndRateWhileTyping() throws Exception {
        // The keypad is reached through the main screen's Calls tab, after the area codes are
        // loaded, because the destination lookup needs them.
        KeypadActivity keypad = openKeypad(openMain(null));
        TextView dest = keypad.findViewById(R.id.keypad_destination);
        TextView price = keypad.findViewById(R.id.keypad_regular_price);

        // "+447" is enough digits for a destination, but the price stays empty at this point, as
        // the next line asserts.
        dial(keypad, "+447");
        waitFor("the destination", () -> "United Kingdom - Mobile".equals(dest.getText().toString()));
        assertEquals("", price.getText().toString());
        // The number is now "+447700". At this length the rate arrives and its layout becomes
        // visible.
        dial(keypad, "700");
        waitFor("the rate", () -> "¢3.5/m".equals(price.getText().toString()));
        assertEquals(View.VISIBLE, keypad.findViewById(R.id.keypad_price_layout).getVisibility());

        // The test relies on a long press of backspace emptying the field, so that the German
        // number is typed from scratch.
        keypad.findViewById(R.id.keypad_backspace).performLongClick();
        dial(keypad, "+4930");
        waitFor("the new destination", () -> "Germany - Landline".equals(dest.getText().toString()));
    }

    @Test
    public void editedCodeShowsItsOwnRateWhenTheEarlierCodesRateAnswersFirst() throws Exception {
        openMain(null);
        // The keypad is started with a number already filled in through CALL_NUMBER_KEY, instead
        // of typing the digits.
        Intent withNumber = new Intent(App.getInstance(), KeypadActivity.class).putExtra(KeypadActivity.CALL_NUMBER_KEY, "+4420123456");
        // the London rate is asked for on a slow server and answers just before the next code's rate
        KeypadActivity keypad = StubServers.whileAnswersHeld(() -> open(KeypadActivity.class, withNumber));
        // This is a real-time pause, so the background rate request for +4420 is under way before
        // the number is edited.
        Thread.sleep(500);
        ((EditText) keypad.findViewById(R.id.keypad_number)).setSelection(4);
        keypad.findViewById(R.id.keypad_backspace).performClick(); // +440123456: a UK landline
        Thread.sleep(500);
        TextView price = keypad.findViewById(R.id.keypad_regular_price);
        // The "+440" landline rate must be the one shown, even though the earlier "+4420" request
        // also answers.
        waitFor("the landline rate", () -> "¢1.2/m".equals(price.getText().toString()));
    }

    @Test
    public void refusedThenAllowedDataCallRingsConnectsAndIsRated() throws Exception {
        MainActivity main = openMain(null);
        KeypadActivity keypad = openKeypad(main);

        // Cuba: the server answers call_allowed=false
        dial(keypad, "+5351234567");
        // The data-call button starts PrepareCallActivity. nextIntent skips any other screens the
        // keypad starts first.
        keypad.findViewById(R.id.keypad_data_call).performClick();
        Intent prepareIntent = nextIntent(keypad, PrepareCallActivity.class);
        PrepareCallActivity refused = open(PrepareCallActivity.class, prepareIntent);
        waitFor("the refusal", refused::isFinishing);
        // Only once PrepareCallActivity's refusal result reaches the keypad does the keypad show
        // the dialog checked below.
        returnResult(keypad, prepareIntent, refused);
        // The dialog's texts are gathered from its whole decor view, so the title and the message
        // can be checked together.
        List<String> shown = texts(latestDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Call not allowed") && shown.contains("Calls to CU are not allowed."));
        latestDialog().dismiss();

        // The refused number is cleared before the allowed one is typed.
        keypad.findViewById(R.id.keypad_backspace).performLongClick();
        dial(keypad, "+447700900456");
        keypad.findViewById(R.id.keypad_data_call).performClick();
        prepareIntent = nextIntent(keypad, PrepareCallActivity.class);
        PrepareCallActivity prepare = open(PrepareCallActivity.class, prepareIntent);
        TextView msg = prepare.findViewById(R.id.prepare_call_textview);
        waitFor("the server's hint", () -> msg.getText().toString().startsWith("Calling United Kingdom - Mobile"));
        prepare.findViewById(R.id.prepare_call_start_call).performClick();
        Intent callIntent = nextIntent(prepare, DataCallActivity.class);
        DataCallActivity call = open(DataCallActivity.class, callIntent);
        // The keypad's number field is empty once the call screen is started.
        assertEquals("", ((TextView) keypad.findViewById(R.id.keypad_number)).getText().toString());

        TextView status = call.findViewById(R.id.data_call_status_textview);
        // The status must pass through "Ringing…" before "Connected". Each wait polls for its own
        // text.
        waitFor("ringing", () -> "Ringing…".equals(status.getText().toString()));
        waitFor("connected", () -> "Connected".equals(status.getText().toString()));
        // With the timer's package instrumented, 32 seconds of looper time move the clock the
        // timer reads.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        String time = ((TextView) call.findViewById(R.id.data_call_time_textview)).getText().toString();
        // The display may show 00:31 or 00:32 after the 32-second advance, depending on where the
        // timer's last tick falls, so the pattern accepts both.
        assertTrue(time, time.matches("00:3[12]"));

        // The DTMF pad is opened, the 5 key is pressed, and the dialled digit echoes in
        // data_call_dtmf_number.
        call.findViewById(R.id.data_call_keypad_button).performClick();
        call.findViewById(R.id.data_call_five).performClick();
        assertEquals("5", ((TextView) call.findViewById(R.id.data_call_dtmf_number)).getText().toString());
        call.findViewById(R.id.data_call_hide_keypad_button).performClick();
        AudioManager audio = (AudioManager) App.getInstance().getSystemService(Context.AUDIO_SERVICE);
        call.findViewById(R.id.data_call_mute_button).performClick();
        // Mute is read back from the system AudioManager, not from the button's state.
        assertTrue(audio.isMicrophoneMute());

        call.findViewById(R.id.data_call_end_button).performClick();
        waitFor("the hang-up", call::isFinishing);
        assertEquals("Call ended", status.getText().toString());
        // Hanging up must leave the microphone unmuted again.
        assertFalse(audio.isMicrophoneMute());
        // The result's "duration" extra counts the connected seconds. It must cover the 32 seconds
        // the clock was advanced, less the one the timer may not have ticked, so at least 31.
        assertTrue(Shadows.shadowOf(call).getResultIntent().getIntExtra("duration", 0) >= 31);
        // Results go back in reverse order: the call's result to PrepareCallActivity, then
        // PrepareCallActivity's result to the keypad. The rating dialog appears only after that.
        returnResult(prepare, callIntent, call);
        returnResult(keypad, prepareIntent, prepare);

        // the rating dialog of BaseActivity, sent to the call-quality server
        Dialog rate = latestDialog();
        ((RatingBar) rate.findViewById(R.id.call_rating)).setRating(4f);
        ((AlertDialog) rate).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // callRating may return null until the rating lands, so the comparison is written as
        // Float.valueOf(4f).equals(...) to stay free of a NullPointerException.
        waitFor("the rating on the server", () -> Float.valueOf(4f).equals(StubServers.callRating(PHONE, "447700900456")));

        // the recent shows on the Calls tab, the refused number does not
        keypad.findViewById(R.id.keypad_close).performClick();
        // Tab 0 holds the recents list, which is opened through recents_button.
        tab(main, 0).performClick();
        main.findViewById(R.id.recents_button).performClick();
        ListView recents = main.findViewById(R.id.recent_listview);
        waitFor("the recent", () -> texts(recents).contains("+447700900456"));
        // A call refused before it started leaves no recent entry.
        assertFalse(texts(recents).contains("+5351234567"));
    }

    @Test
    public void telLinkWhileTheAppIsOpenLandsOnTheKeypadAndTheAppCloses() throws Exception {
        openMain(null);
        // A second MainActivity is opened from a tel: link while the first is still open.
        MainActivity main = openMain(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+44 7700 900789")));
        KeypadActivity keypad = open(KeypadActivity.class, nextIntent(main, KeypadActivity.class));
        // The spaces in the link's number are gone by the time it reaches the keypad field.
        assertEquals("+447700900789", ((TextView) keypad.findViewById(R.id.keypad_number)).getText().toString());

        closeScreens(); // the two main screens share the chat socket, which the first to close destroys
    }

    @Test
    public void accessNumberCallGoesToTheDialerOnlineAndOffline() throws Exception {
        // Without an activity that answers ACTION_CALL for tel:, the dial intent would have
        // nothing to resolve to.
        ComponentName dialer = installDialer();
        KeypadActivity keypad = openKeypad(openMain(null));
        dial(keypad, "+4915123456789");
        // keypad_call, unlike keypad_data_call, places the call through the access number.
        keypad.findViewById(R.id.keypad_call).performClick();
        PrepareCallActivity prepare = open(PrepareCallActivity.class, nextIntent(keypad, PrepareCallActivity.class));
        TextView msg = prepare.findViewById(R.id.prepare_call_textview);
        // The server's hint contains the access number that will be dialled.
        waitFor("the server's hint", () -> msg.getText().toString().contains("+442079460123"));
        prepare.findViewById(R.id.prepare_call_start_call).performClick();

        // PrepareCallActivity starts the dialer itself, with the access number written without its
        // '+'.
        Intent dial = Shadows.shadowOf(prepare).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:442079460123", dial.getDataString());
        assertEquals(dialer, dial.getComponent());
        // The access number is kept as the last call number. The off-line call later in this test
        // dials it.
        assertEquals("442079460123", App.getInstance().getPreferences().getLastCallNumber());

        // the phone goes off hook and back to idle: the call is over
        TelephonyManager tm = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // Going off hook alone must not end the prepare screen. Only the later return to idle
        // does.
        Shadows.shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertFalse(prepare.isFinishing());
        Shadows.shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertTrue(prepare.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(prepare).getResultCode());
        // The recent entry records the destination, not the access number.
        assertTrue(recentPhones().contains("+4915123456789"));

        // off line: the saved access number is dialled with the destination after it; a data call
        // (the last number put back by the first press) is refused
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the phone as off line.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        dial(keypad, "+4915123456789");
        keypad.findViewById(R.id.keypad_call).performClick();
        PrepareCallActivity offline = open(PrepareCallActivity.class, nextIntent(keypad, PrepareCallActivity.class));
        waitFor("the saved hint", () -> texts(offline.findViewById(R.id.prepare_call_textview)).toString().contains("+442079460123"));
        offline.findViewById(R.id.prepare_call_start_call).performClick();
        // The dial string is the access number, then two commas (pauses in a dial string), then
        // the destination without its '+', then '#' encoded as %23.
        assertEquals("tel:442079460123,,4915123456789%23", Shadows.shadowOf(offline).getNextStartedActivity().getDataString());
        idle();
        keypad.findViewById(R.id.keypad_data_call).performClick();
        keypad.findViewById(R.id.keypad_data_call).performClick();
        // nextIntent skips any other screens the two presses started, and returns the first
        // PrepareCallActivity.
        Intent dataIntent = nextIntent(keypad, PrepareCallActivity.class);
        // The data call carries the destination number, not the access number.
        assertEquals("+4915123456789", dataIntent.getStringExtra("com.avtmobile.call_number"));
        PrepareCallActivity data = open(PrepareCallActivity.class, dataIntent);
        waitFor("the refusal", data::isFinishing);
        returnResult(keypad, dataIntent, data);
        // Off line, the refusal dialog explains that data calls need a connection.
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Data calls need an internet connection."));
    }

    @Test
    public void dataCallAnsweredAfterItsTimeoutIsNotStarted() throws Exception {
        App.getInstance().getPreferences().setShowDataCallHint(false);
        // RESULT_FIRST_USER is the result a timed-out prepare leaves. The bounded wait then checks
        // that the late answer starts no call screen.
        PrepareCallActivity prepare = timedOut(prepareIntent(PrepareCallActivity.CALL_TYPE_DATA), null);
        assertEquals(Activity.RESULT_FIRST_USER, Shadows.shadowOf(prepare).getResultCode());
        assertNull(AppTestSupport.waitForStartedActivity(prepare, 2));
    }

    @Test
    public void localCallRetriedOfflineAfterItsTimeoutIsDialledOnce() throws Exception {
        installDialer();
        // A saved access number lets the off-line retry build its dial string.
        App.getInstance().getPreferences().setLastCallNumber("442079460123");
        App.getInstance().getPreferences().setShowLocalCallHint(false);
        List<Intent> dialled = new ArrayList<>();
        PrepareCallActivity prepare = timedOut(prepareIntent(PrepareCallActivity.CALL_TYPE_LOCAL), dialled);
        // The first and only started screen is the off-line dial, in the same format as in the
        // access-number test. The null wait afterwards shows the late server answer does not dial
        // again.
        assertEquals("tel:442079460123,,4915123456789%23", dialled.get(0).getDataString());
        assertNull(AppTestSupport.waitForStartedActivity(prepare, 2));
    }

    @Test
    public void localCallFailingOnTheNetworkIsNotRetriedAfterItsError() throws Exception {
        installDialer();
        App.getInstance().getPreferences().setLastCallNumber("442079460123");
        App.getInstance().getPreferences().setShowLocalCallHint(false);
        // The server property points at port 1 on the loopback address, where nothing answers, so
        // the request fails at once rather than timing out.
        System.setProperty("avt.server", "http://127.0.0.1:1"); // nothing answers there
        PrepareCallActivity prepare = open(PrepareCallActivity.class, prepareIntent(PrepareCallActivity.CALL_TYPE_LOCAL));
        waitFor("the error", prepare::isFinishing);
        // The looper is moved 11 seconds past the error, so that any retry scheduled for the
        // timeout would have fired.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // A network error leaves RESULT_CANCELED, unlike the RESULT_FIRST_USER left by a timeout.
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(prepare).getResultCode());
        assertNull(AppTestSupport.waitForStartedActivity(prepare, 2));
    }

    @Test
    public void callEndedOnHoldLeavesTheNextCallAlone() throws Exception {
        openMain(null);
        // The call starts without the keypad or prepare screens. connectedCall returns once its
        // status shows "Connected".
        DataCallActivity first = connectedCall("+4930123456");
        TelephonyManager tm = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING); // a GSM call: the data call is held
        idle();
        first.findViewById(R.id.data_call_end_button).performClick();
        waitFor("the hang-up", first::isFinishing);
        // The phone call ends only after the held data call was hung up.
        Shadows.shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);

        DataCallActivity second = connectedCall("+4930123457");
        // A minute and more of looper time passes. Any timer the first call left behind while on
        // hold would have had time to act on the second call.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Connected", ((TextView) second.findViewById(R.id.data_call_status_textview)).getText().toString());
    }

    @Test
    public void callAnsweredWithoutRingingIsHungUp() throws Exception {
        openMain(null);
        // farEndRings is a static flag on the SIP service, so it must be restored in the finally
        // block, or later tests would run without ringing.
        ABTOSipService.farEndRings = false;
        try {
            // connectedCall still reaches "Connected" even though the far end never rang.
            DataCallActivity call = connectedCall("+4930123456");
            call.findViewById(R.id.data_call_end_button).performClick();
            waitFor("the hang-up", call::isFinishing);
        } finally {
            ABTOSipService.farEndRings = true;
        }
    }

    @Test
    public void headsetKeyEndsTheDataCall() throws Exception {
        openMain(null);
        DataCallActivity call = connectedCall("+4930123456");
        TextView status = call.findViewById(R.id.data_call_status_textview);

        // the manifest receiver for the key, made for the broadcast as Android makes it
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(App.getInstance().getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // The package manager is asked which receivers are declared for this broadcast, to check
        // the manifest entry before calling it.
        List<ResolveInfo> receivers = App.getInstance().getPackageManager().queryBroadcastReceivers(key, 0);
        assertEquals(RemoteControlReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // onReceive is called directly on a new receiver, as the system would do for a manifest
        // receiver.
        new RemoteControlReceiver().onReceive(App.getInstance(), key);
        waitFor("the hang-up", call::isFinishing);
        assertEquals("Call ended", status.getText().toString());
    }

    // ---- helpers ----

    /** A data call as PrepareCallActivity starts it, once connected. */
    private DataCallActivity connectedCall(String number) throws Exception {
        // These are the extras PrepareCallActivity puts on a data call. With dial_after_register
        // set, DataCallActivity places the call itself.
        Intent intent = new Intent(App.getInstance(), DataCallActivity.class)
                .putExtra("com.avtmobile.data_call_dial_after_register", true)
                .putExtra("com.avtmobile.call_number", number);
        DataCallActivity call = open(DataCallActivity.class, intent);
        TextView status = call.findViewById(R.id.data_call_status_textview);
        waitFor("connected", () -> "Connected".equals(status.getText().toString()));
        return call;
    }

    /**
     * The destination is fixed at "+4915123456789". The off-line dial strings asserted in the
     * timeout tests end with this number.
     */
    private static Intent prepareIntent(int callType) {
        return new Intent(App.getInstance(), PrepareCallActivity.class)
                .putExtra("com.avtmobile.call_type", callType).putExtra("com.avtmobile.call_number", "+4915123456789");
    }

    /** Prepares the call on a server slow past the request's timeout; the first screen started meanwhile goes to started. */
    private PrepareCallActivity timedOut(Intent intent, List<Intent> started) throws Exception {
        // The whole body runs while StubServers holds its answers. Half a second of real time lets
        // the request go out, then 11 seconds of looper time take it past its timeout before
        // anything is answered.
        return StubServers.whileAnswersHeld(() -> {
            PrepareCallActivity prepare = open(PrepareCallActivity.class, intent);
            Thread.sleep(500);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            // Only the first started screen is recorded. When started is null, nothing is waited
            // for.
            if (started != null) started.add(AppTestSupport.waitForStartedActivity(prepare));
            return prepare;
        });
    }

    /** Launches the app (optionally from a link) and returns the main screen once rates are loaded. */
    private MainActivity openMain(Intent launch) throws Exception {
        // A null launch intent stands for a start from the launcher. A non-null one carries a
        // link.
        RouterActivity router = open(RouterActivity.class, launch);
        MainActivity main = open(MainActivity.class, nextIntent(router, MainActivity.class));
        // The provider must know code "447" before the keypad can show destinations, so every test
        // waits for it here.
        waitFor("the area codes", () -> destinationOf("447") != null);
        return main;
    }

    private KeypadActivity openKeypad(MainActivity main) throws Exception {
        // Tab 0 must be shown and idled before its recent_keypad_btn exists to be clicked.
        tab(main, 0).performClick();
        idle();
        main.findViewById(R.id.recent_keypad_btn).performClick();
        return open(KeypadActivity.class, nextIntent(main, KeypadActivity.class));
    }

    /** A system dialer answering ACTION_CALL tel: with the priority system dialers have. */
    private static ComponentName installDialer() {
        // The component is added with the system telecom package and activity names.
        ComponentName dialer = new ComponentName("com.android.server.telecom", "com.android.server.telecom.CallActivity");
        ShadowPackageManager pm = Shadows.shadowOf(App.getInstance().getPackageManager());
        pm.addActivityIfNotPresent(dialer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        // The filter is given priority 1000, which is what a system dialer has.
        filter.setPriority(1000);
        pm.addIntentFilterForActivity(dialer, filter);
        return dialer;
    }

    /**
     * Only digits and '+' are handled. Any other character indexes outside KEYS, for example ' '
     * gives -16, and throws ArrayIndexOutOfBoundsException.
     */
    private static void dial(KeypadActivity keypad, String number) {
        for (char c : number.toCharArray()) {
            if (c == '+') {
                // A long press on 0 types '+', as on a phone keypad.
                keypad.findViewById(R.id.keypad_0).performLongClick();
            } else {
                keypad.findViewById(KEYS[c - '0']).performClick();
            }
        }
    }

    private static void returnResult(Activity caller, Intent request, Activity finished) {
        // The finished screen's result code and intent are delivered to its caller as the answer
        // to the given request intent.
        Shadows.shadowOf(caller).receiveResult(request, Shadows.shadowOf(finished).getResultCode(),
                Shadows.shadowOf(finished).getResultIntent());
        idle();
    }

    /** The next activity the screen starts, skipping others, as its intent. */
    private static Intent nextIntent(Activity from, Class<? extends Activity> expected) throws Exception {
        // Up to 10 started screens are examined, in start order. A null wait fails at once,
        // listing the screens seen so far.
        List<Intent> others = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            Intent next = AppTestSupport.waitForStartedActivity(from);
            assertNotNull(expected.getSimpleName() + " not started, only " + others, next);
            others.add(next);
            // The match is on the component's class name. Intents without a component, such as the
            // ACTION_CALL dial, are skipped.
            if (next.getComponent() != null && expected.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(expected.getSimpleName() + " not started, only " + others);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Opening through AppTestSupport records the controller in opened, so closeScreens
        // destroys it.
        return AppTestSupport.open(type, intent, opened);
    }

    private static Dialog latestDialog() {
        // The looper is idled first, so a dialog shown by posted work exists before the latest
        // dialog is read.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    private static View tab(MainActivity main, int position) {
        // The tabs view's first child holds one child per tab, so position picks the tab itself.
        return ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position);
    }

    private static List<String> recentPhones() {
        List<String> phones = new ArrayList<>();
        // Phones are read in the provider's order. The test checks only whether an entry is
        // present.
        try (Cursor c = App.getInstance().getContentResolver().query(
                com.zenvevo.AVTMobile.providers.RecentsContentProvider.CONTENT_URI, new String[]{"phone"}, null, null, null)) {
            while (c.moveToNext()) phones.add(c.getString(0));
        }
        return phones;
    }

    private static String destinationOf(String cc) {
        try (Cursor c = App.getInstance().getContentResolver().query(AreaCodesContentProvider.CONTENT_URI,
                new String[]{"destination"}, "cc = ?", new String[]{cc}, null)) {
            // Gives null while the area codes are not loaded yet, either with no cursor or no row,
            // which is how openMain knows to keep waiting.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * A depth-first walk that skips any view not VISIBLE, together with all of its children, and
     * skips empty text. The result follows layout order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
