/*
 * Drives the sign-up, PIN, profile and log-in screens end to end under Robolectric, and reads what
 * StubServers and APIDigestClient recorded to check what each screen sent. Every screen is built
 * through open(), which records its controller in OPEN. next() waits for the intent a screen
 * started, pauses the opener and opens the target. returnResult() hands the closed screen's result
 * code and intent back to the opener and resumes it. Work that the screens start finishes
 * asynchronously, so waitFor() idles the main looper and polls its condition until it holds or
 * time runs out.
 */
package com.zenvevo.AVTMobile.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.AppTestSupport;
import com.zenvevo.AVTMobile.Preferences;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.login.CreateAccountActivity;
import com.zenvevo.AVTMobile.account.login.LoginActivity;
import com.zenvevo.AVTMobile.activities.DailyBonusEarnCheckActivity;
import com.zenvevo.AVTMobile.activities.MainActivity;
import com.zenvevo.AVTMobile.activities.RouterActivity;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.welrivel.api.SipProfile;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/** Sign-up, PIN, profile and log-in screens, driven from a fresh start on the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * dialogSays compares this with contentEquals, so it must match the app's dialog text
     * character for character.
     */
    private static final String WRONG_PIN_MESSAGE = "The PIN you entered is not correct.";

    private static final Map<Activity, ActivityController<? extends Activity>> OPEN = new HashMap<>();

    @Before
    public void startServers() {
        StubServers.start();
    }

    /** Every screen a test opened is closed, so none of them hears the next test's tasks. */
    @After
    public void closeScreensAndStopServers() {
        // Takes each recorded screen through the rest of its lifecycle in order, so that none of
        // them reacts to work started by a later test.
        for (ActivityController<? extends Activity> screen : OPEN.values()) {
            screen.pause().stop().destroy();
        }
        OPEN.clear();
        StubServers.stop();
    }

    @Test
    public void newUserSignsUpPastAWrongPinAndReachesTheProfileScreen() throws Exception {
        PhoneNumberActivity phone = phoneScreen();
        // Searching "germ" taps the first match, Germany, which sets the dialing code to +49.
        IntentForResult hint = pickCountry(phone, "germ");
        assertEquals("+49", text(phone, R.id.phone_number_ccode));
        // Play services' phone-number hint answers with the device's number
        Shadows.shadowOf(phone).receiveResult(hint.intent, Activity.RESULT_OK,
                new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder("+4915112340001").build()));
        assertEquals("15112340001", text(phone, R.id.phone_number_number));

        CodeVerificationActivity code = sendPinBySms(phone, "+4915112340001");
        // The new-user message is shown because the server has no account for this number.
        assertEquals(View.VISIBLE, code.findViewById(R.id.code_verification_new_user_message).getVisibility());
        String pin = StubServers.lastPinFor("+4915112340001");
        // Picks a PIN that cannot be right: if the real PIN is "0000", "1111" is sent, otherwise
        // "0000".
        enterPin(code, "0000".equals(pin) ? "1111" : "0000");
        waitFor("the wrong-PIN message", () -> dialogSays(WRONG_PIN_MESSAGE));
        // A null balance shows that the wrong PIN created no account.
        assertNull(StubServers.balanceOf("+4915112340001"));

        enterPin(code, pin);
        waitFor("the code screen to close", code::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(code).getResultCode());
        Preferences prefs = App.getInstance().getPreferences();
        // The number is stored without the leading plus sign.
        assertEquals("4915112340001", prefs.getPhoneNumber());
        assertEquals(pin, prefs.getPinCode());
        assertNotNull(prefs.getJwtToken());
        // Creating the account credits 0.5, compared within 0.001.
        assertEquals(0.5, StubServers.balanceOf("+4915112340001"), 0.001);
        // A correct PIN also configures the SIP account with the phone number as its username.
        AbtoPhone sip = ((AbtoApplication) App.getInstance()).getAbtoPhone();
        SipProfile account = sip.getConfig().getAccount(sip.getCurrentAccountId());
        assertEquals("4915112340001", account.username);

        returnResult(phone, code);
        // A brand-new account has no profile, so the phone screen goes on to profile completion.
        next(phone, CreateAccountActivity.class);
    }

    @Test
    public void emptyOrShortNumbersGetTheScreensOwnMessages() throws Exception {
        PhoneNumberActivity phone = phoneScreen();
        pickCountry(phone, "united k");
        // With the number field empty, Next only shows a toast and contacts no server.
        phone.findViewById(R.id.phone_number_next).performClick();
        assertEquals(phone.getString(R.string.please_enter_number_toast), ShadowToast.getTextOfLatestToast());

        ((TextView) phone.findViewById(R.id.phone_number_number)).setText("7700");
        // The log-in option stays hidden for a number that has no account on the server.
        assertEquals(View.GONE, phone.findViewById(R.id.phone_number_login_layout).getVisibility());
        phone.findViewById(R.id.phone_number_next).performClick();
        // A too-short number reaches the server, and the server's rejection text is shown in a
        // dialog.
        waitFor("the server's answer", () -> dialogSays("Sorry, numbers from this country cannot sign up yet."));
    }

    @Test
    public void smsRetrieverFillsInThePinAndSignsUp() throws Exception {
        PhoneNumberActivity phone = phoneScreen();
        // The country can also be found by its dialing code; cancelling the hint picker means the
        // number is typed by hand.
        Shadows.shadowOf(phone).receiveResult(pickCountry(phone, "44").intent, Activity.RESULT_CANCELED, null);
        ((TextView) phone.findViewById(R.id.phone_number_number)).setText("7700 900123");
        phone.findViewById(R.id.phone_number_next).performClick();
        CodeVerificationActivity code = next(phone, CodeVerificationActivity.class);

        // The spaces typed in the field are removed and the +44 prefix is added before the PIN is
        // requested.
        String pin = StubServers.lastPinFor("+447700900123");
        Bundle sms = new Bundle();
        sms.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        sms.putString(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your AVT Mobile PIN: " + pin + "\nFA+9qCX9VSu");
        // The app is given the SMS Retriever send permission before it sends the broadcast itself.
        Shadows.shadowOf(App.getInstance()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        App.getInstance().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(sms));
        waitFor("the code screen to close", code::isFinishing);
        // The PIN taken from the message is put into the field and submitted without a tap.
        assertEquals(pin, text(code, R.id.code_verification_pin));
        assertEquals(pin, App.getInstance().getPreferences().getPinCode());
    }

    @Test
    public void existingUserLogsInWithHisPinAndGoesToTheMainScreen() throws Exception {
        // Sets up an account directly through the API: request a PIN, create the account, store
        // the credentials so that further calls are authorised, and save a first name.
        APIDigestClient api = APIDigestClient.getInstance();
        api.sendPin("4915112340002", "sms", "another-phone", false);
        String pin = StubServers.lastPinFor("4915112340002");
        api.createAccount("4915112340002", pin, "another-phone", "");
        App.getInstance().getPreferences().setPhoneNumber("4915112340002");
        App.getInstance().getPreferences().setPinCode(pin);
        api.setUserSocialData(new JSONObject().put("fname", "Ada"));
        // Clears the stored preferences, so the app starts as a fresh install while the account
        // remains on the server.
        App.getInstance().getPreferences().resetAll();

        PhoneNumberActivity phone = phoneScreen();
        Shadows.shadowOf(phone).receiveResult(pickCountry(phone, "germ").intent, Activity.RESULT_CANCELED, null);
        ((TextView) phone.findViewById(R.id.phone_number_number)).setText("151 12340002");
        // The log-in option appears because the server has an account for the typed number.
        assertEquals(View.VISIBLE, phone.findViewById(R.id.phone_number_login_layout).getVisibility());
        // Log-in skips the channel picker and opens the code screen directly, without the new-user
        // message.
        phone.findViewById(R.id.phone_number_login).performClick();
        CodeVerificationActivity code = next(phone, CodeVerificationActivity.class);
        assertEquals(View.GONE, code.findViewById(R.id.code_verification_new_user_message).getVisibility());

        enterPin(code, pin);
        waitFor("the code screen to close", code::isFinishing);
        returnResult(phone, code);
        // The account already has a profile, so the phone screen opens the main screen.
        assertEquals(MainActivity.class.getName(), startedBy(phone).getComponent().getClassName());
        // the push token went to the server, which no longer asks for it
        waitFor("the push token", () -> !accountInfo().optBoolean("send_token", true));
    }

    @Test
    public void didntGetTheCodeOpensTheMailComposer() throws Exception {
        PhoneNumberActivity phone = phoneScreen();
        Shadows.shadowOf(phone).receiveResult(pickCountry(phone, "germ").intent, Activity.RESULT_CANCELED, null);
        ((TextView) phone.findViewById(R.id.phone_number_number)).setText("15112340003");
        CodeVerificationActivity code = sendPinBySms(phone, "+4915112340003");
        // The no-code link is hidden until a second delivery channel has been tried.
        assertEquals(View.GONE, code.findViewById(R.id.code_verification_nocode).getVisibility());

        // Resend opens the channel picker again, and this time a voice call is chosen.
        code.findViewById(R.id.code_verification_resend).performClick();
        SelectPinSendTypeActivity channels = next(code, SelectPinSendTypeActivity.class);
        clickChannel(channels, "Voice call");
        returnResult(code, channels);
        waitFor("the no-code link", () -> code.findViewById(R.id.code_verification_nocode).getVisibility() == View.VISIBLE);

        code.findViewById(R.id.code_verification_nocode).performClick();
        EmailVerificationActivity mail = next(code, EmailVerificationActivity.class);
        assertEquals(mail.getString(R.string.email_activation_text_1), text(mail, R.id.email_activation_text));
        mail.findViewById(R.id.email_activation_btn).performClick();
        IntentForResult composer = Shadows.shadowOf(mail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SENDTO, composer.intent.getAction());
        // The mailto data's scheme-specific part is the support address the message goes to.
        assertEquals("support@avt.example", composer.intent.getData().getSchemeSpecificPart());
        assertEquals("Problem Report - SignUp", composer.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(composer.intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Please send me my pin code"));
        assertTrue(composer.intent.getStringExtra(Intent.EXTRA_TEXT).contains("Phone number: +4915112340003\n"));
        // When the composer returns, even cancelled, the e-mail screen finishes.
        Shadows.shadowOf(mail).receiveResult(composer.intent, Activity.RESULT_CANCELED, null);
        assertTrue(mail.isFinishing());
    }

    @Test
    public void completingTheProfileAsksForTheDailyBonusThenOpensTheMainScreen() throws Exception {
        CreateAccountActivity profile = profileScreen("+4915112340004");
        fillProfile(profile);
        DailyBonusEarnCheckActivity bonus = next(profile, DailyBonusEarnCheckActivity.class);
        // The profile is marked complete locally and, two lines below, on the server as well.
        assertTrue(App.getInstance().getPreferences().isProfileCompleted());
        assertEquals("Collect a free daily bonus in the Earn tab?", text(bonus, R.id.activity_daily_bonus_text));
        assertTrue(serviceInfo().getBoolean("profile_completed"));
        bonus.findViewById(R.id.adbc_learn_more_link).performClick();
        // The learn-more link opens a web page whose URL ends with the daily-bonus path.
        assertTrue(startedBy(bonus).getData().toString().endsWith("/web/daily-bonus"));

        // Yes shows a second step instead of leaving the screen; only the got-it button opens the
        // main screen.
        bonus.findViewById(R.id.daily_bonus_check_yes).performClick();
        waitFor("the second step", () -> bonus.findViewById(R.id.activity_daily_bonus_check_flow2).getVisibility() == View.VISIBLE);
        assertEquals("Yes, remind me", text(bonus, R.id.activity_daily_bonus_agree_text));
        bonus.findViewById(R.id.daily_bonus_check_got_id).performClick();
        assertEquals(MainActivity.class.getName(), startedBy(bonus).getComponent().getClassName());
        // the flag is set: the server stops asking
        JSONObject again = APIDigestClient.getInstance().setUserSocialData(new JSONObject());
        assertFalse(again.getJSONObject("result").getBoolean("ask_daily_bonus_usage"));
    }

    @Test
    public void aDailyBonusYesThatCannotReachTheServerKeepsTheQuestion() throws Exception {
        CreateAccountActivity profile = profileScreen("+4915112340007");
        fillProfile(profile);
        DailyBonusEarnCheckActivity bonus = next(profile, DailyBonusEarnCheckActivity.class);

        // The network is switched off before Yes is tapped, so the call that records the answer
        // fails.
        AppTestSupport.network(false);
        bonus.findViewById(R.id.daily_bonus_check_yes).performClick();

        waitFor("the error", () -> dialogSays(bonus.getString(R.string.something_went_wrong)));
        // After the failure the first step stays visible and the second stays hidden, so the
        // question can be answered again.
        assertEquals(View.VISIBLE, bonus.findViewById(R.id.activity_daily_bonus_check_flow1).getVisibility());
        assertEquals(View.GONE, bonus.findViewById(R.id.activity_daily_bonus_check_flow2).getVisibility());
    }

    @Test
    public void completingTheProfileGoesStraightToTheMainScreenWhenTheServerDoesNotAsk() throws Exception {
        CreateAccountActivity profile = profileScreen("+4915112340005");
        // The flag is changed on the server before the form is sent, so the answer to the profile
        // call decides the next screen.
        APIDigestClient.getInstance().setUserFlags("earn_credits_mode", "0");
        // An empty form only shows a toast and does not call the server.
        profile.findViewById(R.id.login_btn_connect).performClick();
        assertEquals(profile.getString(R.string.login_fill_all_fields), ShadowToast.getTextOfLatestToast());

        fillProfile(profile);
        assertEquals(MainActivity.class.getName(), startedBy(profile).getComponent().getClassName());
    }

    @Test
    public void freeMinutesProfileFormSendsTheNamesInManualMode() throws Exception {
        AppTestSupport.logIn("+4915112340006");
        LoginActivity form = open(LoginActivity.class, new Intent(App.getInstance(), LoginActivity.class));
        // The connect button is hidden until one of the fields gets focus.
        assertEquals(View.GONE, form.findViewById(R.id.login_btn_connect).getVisibility());
        form.findViewById(R.id.login_fname).requestFocus();
        assertEquals(View.VISIBLE, form.findViewById(R.id.login_btn_connect).getVisibility());
        // Lets posted and delayed main-thread tasks up to one second ahead run before the fields
        // are checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the keyboard is asked for text: names in capitals, an e-mail address
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                ((TextView) form.findViewById(R.id.login_lname)).getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((TextView) form.findViewById(R.id.login_email)).getInputType());
        fillProfile(form);
        waitFor("the form to close", form::isFinishing);
        // This form closes with RESULT_OK rather than opening another screen.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(form).getResultCode());
        assertTrue(App.getInstance().getPreferences().isProfileCompleted());
        assertTrue(serviceInfo().getBoolean("profile_completed"));
    }

    @Test
    public void freeMinutesFormRetriedAfterATimeOutSendsTheCorrectedName() throws Exception {
        AppTestSupport.logIn("+4915112340007");
        LoginActivity form = open(LoginActivity.class, new Intent(App.getInstance(), LoginActivity.class));
        form.findViewById(R.id.login_fname).requestFocus();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Sends the form while the server never answers and returns the timeout dialog.
        AlertDialog timeOut = submitUnanswered(form);
        ((TextView) form.findViewById(R.id.login_lname)).setText("Byron");
        // The retry button reads the fields again, so the server records the last name changed
        // after the timeout.
        timeOut.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the form to close", form::isFinishing);
        assertEquals("Byron", StubServers.profileOf("+4915112340007").get("lname"));
    }

    @Test
    public void aProfileTheServerCannotBeReachedForStaysOpenAndIncomplete() throws Exception {
        CreateAccountActivity profile = profileScreen("+4915112340009");
        String server = System.getProperty("avt.server");
        // Port 1 on the loopback address has no listener, so every profile call fails to connect;
        // the finally block puts the old address back.
        System.setProperty("avt.server", "http://127.0.0.1:1"); // nothing listens there
        try {
            fillProfile(profile);
            waitFor("the failure", () -> profile.getString(R.string.login_fail_to_connect).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("avt.server", server);
        }
        // After the failure the screen stays open and the profile stays incomplete locally.
        assertFalse(profile.isFinishing());
        assertFalse(App.getInstance().getPreferences().isProfileCompleted());
    }

    @Test
    public void profileRetriedAfterATimeOutSendsTheCorrectedName() throws Exception {
        CreateAccountActivity profile = profileScreen("+4915112340008");
        AlertDialog timeOut = submitUnanswered(profile);
        ((TextView) profile.findViewById(R.id.login_lname)).setText("Byron");
        timeOut.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After a successful retry the profile screen goes on to the daily-bonus question as
        // usual.
        next(profile, DailyBonusEarnCheckActivity.class);
        assertEquals("Byron", StubServers.profileOf("+4915112340008").get("lname"));
    }

    @Test
    public void aCountryTappedWhileTheSearchResultIsLaidOutIsIgnored() throws Exception {
        PhoneNumberActivity phone = phoneScreen();
        phone.findViewById(R.id.phone_number_clayout).performClick();
        SelectCountry countries = next(phone, SelectCountry.class);
        RecyclerView list = countries.findViewById(R.id.select_country_rv);
        // Robolectric lays nothing out here, so the list is measured and laid out by hand before
        // it has child views to tap.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        int all = list.getAdapter().getItemCount();
        ((TextView) countries.findViewById(R.id.select_country_edittext)).setText("germ");
        // the search result is handed to the list, which is not yet laid out again
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time and stops as soon as the item count changes, before
        // the layout pass that follows; up to 500 rounds, sleeping 10 ms whenever the looper is
        // idle.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() == all; i++) {
            if (main.isIdle()) {
                Thread.sleep(10);
            } else {
                main.runOneTask();
            }
        }
        // The child view still belongs to the old layout, so the tap is ignored and the screen
        // stays open.
        list.getChildAt(0).performClick();
        assertFalse(countries.isFinishing());
        // Once the queued layout has run, a tap on the first row selects it and closes the screen.
        main.idle();
        list.getChildAt(0).performClick();
        assertTrue(countries.isFinishing());
    }

    // ---- the steps a user takes ----

    /** Fresh start: the permission gate, then the sign-up screen. */
    private static PhoneNumberActivity phoneScreen() throws Exception {
        // The router is opened with no intent, the same way a fresh start has none.
        RouterActivity router = open(RouterActivity.class, null);
        AppTestSupport.grantAllPermissions(router);
        return next(router, PhoneNumberActivity.class);
    }

    /** Searches the country list and taps the first match; returns the hint picker that opens next. */
    private static IntentForResult pickCountry(PhoneNumberActivity phone, String search) throws Exception {
        phone.findViewById(R.id.phone_number_clayout).performClick();
        SelectCountry countries = next(phone, SelectCountry.class);
        ((TextView) countries.findViewById(R.id.select_country_edittext)).setText(search);
        // Runs the search filter's result on the main thread before the list is laid out.
        ShadowLooper.idleMainLooper();
        RecyclerView list = countries.findViewById(R.id.select_country_rv);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        returnResult(phone, countries);
        // The phone screen may start other intents after the country is chosen; they are drained
        // until the credentials PICKER intent is found, and that is returned.
        IntentForResult hint = Shadows.shadowOf(phone).getNextStartedActivityForResult();
        while (!"com.google.android.gms.auth.api.credentials.PICKER".equals(hint.intent.getAction())) {
            hint = Shadows.shadowOf(phone).getNextStartedActivityForResult();
        }
        return hint;
    }

    /** Continue, then SMS among the country's channels; the PIN is sent and the code screen opens. */
    private static CodeVerificationActivity sendPinBySms(PhoneNumberActivity phone, String number) throws Exception {
        phone.findViewById(R.id.phone_number_next).performClick();
        SelectPinSendTypeActivity channels = next(phone, SelectPinSendTypeActivity.class);
        // The channel screen shows the number in full international form, including the plus sign.
        assertEquals(number, text(channels, R.id.verify_by_phone_number_text));
        clickChannel(channels, "Text message (SMS)");
        returnResult(phone, channels);
        CodeVerificationActivity code = next(phone, CodeVerificationActivity.class);
        // Choosing SMS makes the server record a PIN for the number.
        assertNotNull(StubServers.lastPinFor(number));
        return code;
    }

    private static void clickChannel(SelectPinSendTypeActivity channels, String title) {
        ViewGroup buttons = channels.findViewById(R.id.select_pin_send_type_container);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Clicks each child whose btntxt label equals the title, then requires the channel
            // screen to have finished.
            if (title.equals(text(buttons.getChildAt(i), R.id.btntxt))) {
                buttons.getChildAt(i).performClick();
            }
        }
        assertTrue(channels.isFinishing());
    }

    private static void enterPin(CodeVerificationActivity code, String pin) {
        ((TextView) code.findViewById(R.id.code_verification_pin)).setText(pin);
        code.findViewById(R.id.code_verification_btn).performClick();
    }

    /** A signed-up user without a profile starts the app: the profile screen. */
    private static CreateAccountActivity profileScreen(String number) throws Exception {
        // Logs in with a new number and grants the permissions beforehand, so the router skips the
        // gate and opens profile completion.
        AppTestSupport.logIn(number);
        Shadows.shadowOf(App.getInstance()).grantPermissions(AppTestSupport.requestedPermissions());
        return next(open(RouterActivity.class, null), CreateAccountActivity.class);
    }

    /** Sends the filled-in form while the server takes the call and never answers; returns the timeout dialog. */
    private static AlertDialog submitUnanswered(Activity form) throws Exception {
        // The server takes calls but never answers inside this block; the looper is idled one
        // second past the social-data task's timeout, so the timeout dialog is already showing
        // when the block closes.
        try (AutoCloseable silent = AppTestSupport.unansweredServer()) {
            fillProfile(form);
            ShadowLooper.idleMainLooper(AvtTask.SET_USER_SOCIAL_DATA.getTimeOutMilis() + 1000, TimeUnit.MILLISECONDS);
        }
        // The most recently shown dialog is taken to be the timeout dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Works for both CreateAccountActivity and LoginActivity because both use the same field and
     * button ids.
     */
    private static void fillProfile(Activity profile) {
        ((TextView) profile.findViewById(R.id.login_fname)).setText("Ada");
        ((TextView) profile.findViewById(R.id.login_lname)).setText("Lovelace");
        ((TextView) profile.findViewById(R.id.login_email)).setText("ada@example.org");
        profile.findViewById(R.id.login_btn_connect).performClick();
    }

    // ---- plumbing ----

    private static JSONObject serviceInfo() throws Exception {
        return APIDigestClient.getInstance().getServiceInfo().getJSONObject("result");
    }

    /**
     * BooleanSupplier cannot throw checked exceptions, so any failure is rethrown as an
     * IllegalStateException.
     */
    private static JSONObject accountInfo() {
        try {
            return APIDigestClient.getInstance().getAccountInfo("").getJSONObject("result");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The next screen the activity starts (other intents, such as the permission prompt, are
     * skipped), opened over it: the opener is paused, as Android does.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        // startedBy returns null when no more intents arrive, so the loop ends either on the
        // wanted screen or on null, which fails the assertion.
        Intent intent = startedBy(from);
        while (intent != null && !screen.getName().equals(className(intent))) {
            intent = startedBy(from);
        }
        assertNotNull(screen.getSimpleName() + " was not opened", intent);
        // The opener is paused only when its controller is recorded, meaning it was built through
        // open().
        if (OPEN.containsKey(from)) {
            OPEN.get(from).pause();
        }
        return open(screen, intent);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() creates, starts, resumes and shows the activity, so it is ready for clicks when
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        OPEN.put(controller.get(), controller);
        return controller.get();
    }

    private static Intent startedBy(Activity from) throws Exception {
        return AppTestSupport.waitForStartedActivity(from);
    }

    private static String className(Intent intent) {
        // Implicit intents have no component, so they give null and next() skips them.
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** Hands the closed screen's result back to the screen that opened it. */
    private static void returnResult(Activity opener, Activity closed) {
        // Robolectric matches the request against the intents the opener started for a result, so
        // it names the closed screen's class.
        Intent request = new Intent(opener, closed.getClass());
        Shadows.shadowOf(opener).receiveResult(request, Shadows.shadowOf(closed).getResultCode(),
                Shadows.shadowOf(closed).getResultIntent());
        // The opener must have been built through open(); otherwise it has no controller to
        // resume.
        OPEN.get(opener).resume();
    }

    private static boolean dialogSays(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are checked, by the text of their android.R.id.message
            // view.
            TextView view = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (view != null && message.contentEquals(view.getText())) {
                return true;
            }
        }
        return false;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Up to 200 rounds 50 ms apart, about ten seconds; each round first idles the main looper so
     * results posted from background work are delivered.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // The message names what was awaited, so a failure shows which step hung.
        throw new AssertionError("timed out waiting for " + what);
    }
}
