/*
 * Exercises the Account tab and the screens it opens for a freshly signed-up account with eleven
 * prepared calls. Each test signs up a new phone number, opens MainActivity through the static
 * helpers, clicks rows, buttons and dialog buttons, and polls with waitFor until the UI shows what
 * the servers returned. Controllers go into the static OPENED list, and closeAll destroys them in
 * reverse order and stops the StubServers after every test. The static helpers are public or
 * package-visible so other test classes can reuse the same account setup, screen handling and
 * dialog access.
 */
package com.zenvevo.AVTMobile.account;

import static com.zenvevo.AVTMobile.AppTestSupport.idle;
import static com.zenvevo.AVTMobile.AppTestSupport.texts;
import static com.zenvevo.AVTMobile.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.AppTestSupport;
import com.zenvevo.AVTMobile.DeviceContactsProvider;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.billing.BillingActivity;
import com.zenvevo.AVTMobile.account.billing.BillingItem;
import com.zenvevo.AVTMobile.account.freeMinutes.InviteFriendActivity;
import com.zenvevo.AVTMobile.account.getRates.CallRatesDetailsActivity;
import com.zenvevo.AVTMobile.account.getRates.GetRatesActivity;
import com.zenvevo.AVTMobile.activities.MainActivity;
import com.zenvevo.AVTMobile.activities.RouterActivity;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;
import com.zenvevo.AVTMobile.providers.AreaCodesContentProvider;
import com.zenvevo.mobile.classes.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServers;

/**
 * The Account tab and the screens it opens, used by a signed-up user who has made eleven calls:
 * the tab itself and log out, rates, billing history, invite friends and the Top-Up tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AccountTest {

    /**
     * Each test takes the next number, so every test signs up a new account; the first phone is
     * "4477009" + 900300.
     */
    private static final AtomicInteger NEXT_PHONE = new AtomicInteger(900300);

    /**
     * Static so the static open and next helpers can record controllers; cleared by closeScreens.
     */
    static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<>();

    private String phone;

    @Before
    public void signedUpUserWithCalls() throws Exception {
        phone = signUp(NEXT_PHONE.getAndIncrement());
        // Prepares eleven calls to 442079460100 through 442079460110; for i = 10 the number is
        // "442079460" + 110.
        for (int i = 0; i < 11; i++) {
            APIDigestClient.getInstance().prepareCall("442079460" + (100 + i), "sip");
        }
    }

    @After
    public void tearDown() {
        // Also stops the servers, unlike a plain screen close.
        closeAll();
    }

    @Test
    public void accountTabShowsTheAccountAndLogOutReturnsToTheStart() throws Exception {
        MainActivity main = openAccountTab();
        ListView tab = main.findViewById(R.id.acc_listview);
        waitFor("the balance", () -> "0.39".equals(((TextView) tab.findViewById(R.id.acc_balance)).getText().toString()));
        List<String> shown = texts(tab);
        // A ListView holds only the rows on screen, so texts are gathered before and after
        // scrolling to the last row and combined.
        tab.setSelection(tab.getAdapter().getCount() - 1);
        idle();
        shown.addAll(texts(tab));
        // Each string must appear as a complete text somewhere in the collected rows.
        for (String expected : new String[]{"USD", "Regular", "Go", "ld", "Invite friends", "Billing history",
                "Call rates", "Get free minutes", "Settings", "Support", "My account", "Complete your profile to get the most out of AVT Mobile."}) {
            assertTrue(expected + " in " + shown, shown.contains(expected));
        }
        // The progress value equals the eleven calls prepared in setup.
        assertEquals(11, ((ProgressBar) tab.findViewById(R.id.acc_progress)).getProgress());

        // a menu row from the server opens its page with the placeholders filled in
        clickRow(main, "My account");
        Intent web = AppTestSupport.waitForStartedActivity(main);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The page URL is built from the server base, the phone, the PIN last issued for it and a
        // webview target.
        assertEquals(serverBase() + "/web/account/" + phone + "/" + StubServers.lastPinFor(phone) + "?target=webview",
                web.getData().toString());

        // reset: confirm, the chat server logs the device out, the app forgets the account
        row(tab, "Log out").performClick();
        // Confirms the log-out dialog; the app then starts RouterActivity and clears the stored
        // phone and PIN.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent start = AppTestSupport.waitForStartedActivity(main);
        assertEquals(RouterActivity.class.getName(), start.getComponent().getClassName());
        assertNull(App.getInstance().getPreferences().getPhoneNumber());
        assertNull(App.getInstance().getPreferences().getPinCode());
    }

    @Test
    public void ratesLookupShowsTheServersPricesAndWarnsOfANumberWithoutRates() throws Exception {
        MainActivity main = openAccountTab();
        waitFor("the area codes", () -> destinationOf("4420") != null);
        clickRow(main, "Call rates");
        GetRatesActivity rates = next(main, GetRatesActivity.class);

        TextView number = rates.findViewById(R.id.get_rates_edittext);
        number.setText("4420794601");
        // The field shows the typed digits after a "+ " prefix.
        assertEquals("+ 4420794601", number.getText().toString());
        assertEquals("United Kingdom - London", text(rates, R.id.get_rates_destination));
        rates.findViewById(R.id.get_call_rates_btn).performClick();
        // Peeking leaves the intent queued, so next can still start the details screen from it.
        Intent detailsIntent = Shadows.shadowOf(rates).peekNextStartedActivity();
        assertEquals("4420794601", detailsIntent.getStringExtra("number"));
        CallRatesDetailsActivity details = next(rates, CallRatesDetailsActivity.class);
        ListView list = details.findViewById(R.id.call_rates_details_list);
        waitFor("the prices", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        List<String> prices = texts(list);
        assertEquals("United Kingdom", prices.get(0));
        assertTrue(prices.toString(), prices.containsAll(List.of("United Kingdom - London", "1.0¢", "0.8¢",
                "United Kingdom - Mobile", "3.5¢", "2.9¢")));
        assertEquals("Regular", text(details, R.id.rates_header_regular));
        assertEquals("Gold", text(details, R.id.rates_header_gold));

        // a number the server has no rate for: the details screen closes and the lookup says so
        number.setText("999123456");
        rates.findViewById(R.id.get_call_rates_btn).performClick();
        Intent noRateIntent = AppTestSupport.waitForStartedActivity(rates);
        CallRatesDetailsActivity noRate = open(CallRatesDetailsActivity.class, noRateIntent);
        waitFor("the empty answer", noRate::isFinishing);
        Shadows.shadowOf(rates).receiveResult(noRateIntent, Shadows.shadowOf(noRate).getResultCode(), null);
        assertEquals(rates.getString(R.string.dialog_rates_wrong_number), dialogMessage());
    }

    @Test
    public void billingHistoryLoadsASecondPageAndClearEmptiesIt() throws Exception {
        MainActivity main = openAccountTab();
        clickRow(main, "Billing history");
        BillingActivity billing = next(main, BillingActivity.class);
        ListView list = billing.findViewById(R.id.billing_listview);
        // Only part of the history is in the first page.
        waitFor("the first page", () -> descriptions(list).size() >= 10);
        assertEquals("Call to +442079460110 (United Kingdom - London)", descriptions(list).get(0));

        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor("the second page", () -> descriptions(list).contains("Welcome bonus"));
        // Eleven calls plus the welcome bonus make 12 entries in total.
        assertEquals(12, descriptions(list).size());

        billing.findViewById(R.id.billing_clear).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the empty history", () -> billing.findViewById(R.id.billing_empty_view).getVisibility() == View.VISIBLE);
        assertEquals(List.of(), descriptions(list));
        assertEquals(View.GONE, billing.findViewById(R.id.billing_clear).getVisibility());
    }

    @Test
    public void loadMoreTappedTwiceLoadsTheNextPageOnce() throws Exception {
        ListView list = openBilling().findViewById(R.id.billing_listview);
        // The last adapter position is the load-more row; building its view directly lets it be
        // clicked without scrolling.
        View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        more.performClick();
        more.performClick();
        waitFor("the second page", () -> descriptions(list).contains("Welcome bonus"));
        // The pause and idle let any second load finish, so a duplicate page would raise the count
        // above 12.
        Thread.sleep(500);
        idle();
        assertEquals(12, descriptions(list).size());
    }

    @Test
    public void clearRetriedAfterATimeOutLeavesNoProgressOnScreen() throws Exception {
        BillingActivity billing = openBilling();
        billing.findViewById(R.id.billing_clear).performClick();
        Dialog progress;
        // While the server stays silent, the first clear attempt shows a progress dialog, and the
        // looper is run past the task's time-out.
        try (AutoCloseable silent = AppTestSupport.unansweredServer()) {
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            progress = ShadowDialog.getLatestDialog();
            ShadowLooper.idleMainLooper(AvtTask.CLEAR_COST_OVERVIEW.getTimeOutMilis() + 1000, TimeUnit.MILLISECONDS);
        }
        // The retry runs once the server answers again; the first attempt's progress dialog must
        // be gone by then.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the empty history", () -> billing.findViewById(R.id.billing_empty_view).getVisibility() == View.VISIBLE);
        assertFalse(progress.isShowing());
    }

    @Test
    public void inviteScreenShowsTheServersTextsAndSendsThem() throws Exception {
        MainActivity main = openAccountTab();
        View inviteButton = main.findViewById(R.id.acc_listview).findViewById(R.id.acc_invite_layout);
        waitFor("the invite button", () -> inviteButton.getVisibility() == View.VISIBLE);
        inviteButton.performClick();
        InviteFriendActivity invite = next(main, InviteFriendActivity.class);

        String code = App.getInstance().getPreferences().getInviteFriendDetails().getString("share_code");
        List<String> shown = texts(invite.findViewById(R.id.invite_desc));
        assertTrue(shown.toString(), shown.containsAll(List.of(code, "Invite friends, get free credit",
                "Share your code " + code, "Your friend signs up with it", "You both get $0.25 of credit")));

        invite.findViewById(R.id.invite_sms_btn).performClick();
        Intent sms = Shadows.shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getData().toString());
        assertEquals("Use my AVT Mobile code " + code, sms.getStringExtra("sms_body"));

        invite.findViewById(R.id.invite_email_btn).performClick();
        // Email and share are sent through a chooser, whose wrapped intent is read from
        // EXTRA_INTENT.
        Intent mail = Shadows.shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Call abroad cheaply with AVT Mobile", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        invite.findViewById(R.id.invite_share_btn).performClick();
        Intent share = Shadows.shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Use my AVT Mobile code " + code, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void topUpTabDialsAContactAndOpensTheTopUpPage() throws Exception {
        // The contact must exist before the picker result is returned.
        DeviceContactsProvider.install().add("Bob Smith", "+44 20 7946 0999");
        MainActivity main = openMain("top_up");
        waitFor("the area codes", () -> destinationOf("4420") != null);

        main.findViewById(R.id.top_up_import).performClick();
        Intent pick = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
        // The picked contact's "+44 20 7946 0999" is shown without spaces.
        assertEquals("+442079460999", text(main, R.id.top_up_edittext));
        assertEquals("United Kingdom - London", text(main, R.id.top_up_destination));

        // Back removes the last digit and key 8 appends one, so 442079460999 becomes 442079460998,
        // the number in the top-up URL.
        main.findViewById(R.id.top_up_back).performClick();
        main.findViewById(R.id.top_up_8).performClick();
        main.findViewById(R.id.top_up_btn).performClick();
        Intent web = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        String hash = App.getInstance().getPreferences().getCurrentHash();
        assertEquals(serverBase() + "/topup/442079460998/" + phone + "/" + hash, web.getData().toString());
        // The number field is cleared once the top-up page opens.
        assertEquals("", text(main, R.id.top_up_edittext));
    }

    // ---- helpers, also used by BuyCreditTest ----

    /** A new account on the stand-in server, stored in the app as sign-up leaves it; returns the phone. */
    public static String signUp(int n) throws Exception {
        StubServers.start();
        // For n = 900300 the phone is "4477009900300".
        String phone = "4477009" + n;
        AppTestSupport.logIn(phone);
        return phone;
    }

    /** The main screen on the Calls tab; once the startup data is in, the Account tab is chosen as the user would. */
    public static MainActivity openAccountTab() throws Exception {
        MainActivity main = openMain("calls");
        // Switching tabs too early would show the tab before preferences hold the account items
        // and balance.
        waitFor("the account data", () -> App.getInstance().getPreferences().getAccountItems() != null
                && App.getInstance().getPreferences().getBalance() != null);
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(3).performClick();
        idle();
        return main;
    }

    static MainActivity openMain(String landingTab) {
        // The extra is added even when landingTab is null.
        return open(MainActivity.class, new Intent(App.getInstance(), MainActivity.class).putExtra("landing_tab", landingTab));
    }

    private static BillingActivity openBilling() throws Exception {
        MainActivity main = openAccountTab();
        clickRow(main, "Billing history");
        BillingActivity billing = next(main, BillingActivity.class);
        // Waits for the first page, so callers start from a loaded list.
        waitFor("the first page", () -> descriptions(billing.findViewById(R.id.billing_listview)).size() >= 10);
        return billing;
    }

    public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        return AppTestSupport.next(from, expected, OPENED);
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return AppTestSupport.open(type, intent, OPENED);
    }

    /** Closes the screens, so that nothing of this test answers in the next one, and stops the servers. */
    public static void closeAll() {
        closeScreens();
        StubServers.stop();
    }

    public static void closeScreens() {
        // Closes in reverse order of opening, so screens are destroyed after those they started.
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            OPENED.get(i).pause().stop().destroy();
        }
        OPENED.clear();
        // Runs work posted during destruction before the next test begins.
        idle();
    }

    public static void clickRow(MainActivity main, String label) {
        row(main.findViewById(R.id.acc_listview), label).performClick();
    }

    /** The list row whose first text starts with the label, scrolled into view. */
    private static View row(ListView list, String label) {
        // Scrolls to the end first, so only rows visible at the bottom of the list can be matched.
        list.setSelection(list.getAdapter().getCount() - 1);
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = texts(list.getChildAt(i));
            if (!texts.isEmpty() && texts.get(0).startsWith(label)) {
                return list.getChildAt(i);
            }
        }
        // The message lists the visible texts to show what was on screen.
        throw new AssertionError("no row " + label + " in " + texts(list));
    }

    private static List<String> descriptions(ListView list) {
        List<String> descriptions = new ArrayList<>();
        // Walks every adapter item, not just the rows on screen, and keeps only BillingItem
        // entries, skipping other rows such as load-more.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof BillingItem) {
                descriptions.add(((BillingItem) list.getAdapter().getItem(i)).getDescription());
            }
        }
        return descriptions;
    }

    public static String serverBase() {
        // Null when the avt.server system property is not set.
        return System.getProperty("avt.server");
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void clickDialogButton(int which) {
        // Idling before the click lets the dialog appear; idling after it runs the button's
        // handler.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    public static String dialogMessage() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String destinationOf(String cc) {
        try (Cursor c = App.getInstance().getContentResolver().query(AreaCodesContentProvider.CONTENT_URI,
                new String[]{"destination"}, "cc = ?", new String[]{cc}, null)) {
            // Null when the provider returns no cursor or no row has that prefix.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
