/*
 * Exercises the main screen's Earn list end to end against StubServers. Each test signs up a new
 * number, opens RouterActivity, follows it to MainActivity and then finds rows by their item text
 * and balances by view id. Reward flows tap a vendor row, confirm the dialog it opens and press
 * the pending-balance refresh until the amount shows. Because results arrive in the background,
 * the helpers mix main-looper idles with short real sleeps, and every screen opened is kept in
 * opened so the @After can close them.
 */
package com.zenvevo.AVTMobile;

import static com.zenvevo.AVTMobile.AppTestSupport.idle;
import static com.zenvevo.AVTMobile.AppTestSupport.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevo.AVTMobile.activities.MainActivity;
import com.zenvevo.AVTMobile.activities.RouterActivity;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServers;

/**
 * The Earn tab of a signed-up user, from the start screen on: the server's banners, vendors and
 * rate-us item, the daily bonus and a Tappx ad credited by the stand-in server, an OfferToro offer
 * that its server credits, and a pre-show the server refuses once the day's Tappx rewards are used up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp-mdpi")
public class EarnTest {

    /**
     * Starts each test on an unused number, so its server balance and daily limits begin fresh:
     * the first call gives 4477008900100, the next 4477008900101.
     */
    private static final AtomicInteger NEXT_PHONE = new AtomicInteger(900100);

    private String phone;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        AppTestSupport.closeAll(opened);
    }

    @Test
    public void earnTabShowsTheServersBannersVendorsAndRateUs() throws Exception {
        ListView earn = openEarnTab();

        List<String> texts = texts(earn);
        assertTrue(texts.toString(), texts.containsAll(List.of("How the daily bonus works", "Call at Gold rates", "Invite a friend",
                "Daily bonus", "Tap an ad", "Watch an ad", "Watch a video", "Tapjoy offers", "OfferToro offers",
                "AdGate Media offers", "More offers", "Invite friends", "Like the app? Rate us")));
        // The banner sits outside the list, so its text is looked for under the list's parent.
        assertTrue(texts((View) earn.getParent()).contains("Ad (avt-stub-admob/banner)"));
        // Balances load in the background, so the test waits for a new account's 0.50 and 0.00
        // pending.
        waitFor("the balances", () -> "0.50".equals(text(earn, R.id.acc_balance)) && "0.00".equals(text(earn, R.id.pending_balance_acc_balance)));
    }

    @Test
    public void theDailyBonusIsCreditedAndTheBalanceShowsIt() throws Exception {
        ListView earn = openEarnTab();

        row(earn, "Daily bonus").performClick();

        waitFor("the bonus message", () -> "You get 5¢ of free credit today.".equals(messageOf(ShadowDialog.getLatestDialog())));
        // The 5¢ bonus takes 0.50 to 0.55, both on screen and on the server; the 0.001 delta
        // absorbs double rounding.
        waitFor("the credited balance", () -> "0.55".equals(text(earn, R.id.acc_balance)));
        assertEquals(0.55, StubServers.balanceOf(phone), 0.001);
        idle();
        // After another idle the claimed row's list entry must be reported disabled.
        assertFalse(earn.getAdapter().isEnabled(earn.getPositionForView(row(earn, "Daily bonus"))));
    }

    @Test
    public void aTappedTappxAdIsCreditedToThePendingBalance() throws Exception {
        ListView earn = openEarnTab();

        tapAd(earn, "Tap an ad");

        // One tapped ad adds 0.01 to the pending balance.
        refreshUntilPending(earn, "0.01");
    }

    @Test
    public void anOfferToroOfferIsCreditedByItsServerToThePendingBalance() throws Exception {
        ListView earn = openEarnTab();

        tapAd(earn, "OfferToro offers");

        refreshUntilPending(earn, "0.05");
    }

    @Test
    public void aPreShowTheServerRefusesShowsItsMessage() throws Exception {
        ListView earn = openEarnTab();
        // Ten tapped ads at 0.01 each bring pending to 0.10; the click after that is the one the
        // server refuses.
        for (int i = 0; i < 10; i++) {
            tapAd(earn, "Tap an ad");
        }
        refreshUntilPending(earn, "0.10");

        row(earn, "Tap an ad").performClick();

        waitFor("the refusal", () -> "You have collected all rewards of this kind for today.".equals(messageOf(ShadowDialog.getLatestDialog())));
    }

    @Test
    public void theRateUsItemShowsOnceAfterTheTabIsRebuiltOnReconnect() throws Exception {
        ListView earn = openEarnTab();

        // back on line, the main screen fetches the service info again and the tab rebuilds itself
        AppTestSupport.network(false);
        AppTestSupport.network(true);
        // About 20 rounds of 100 ms looper time plus 50 ms real sleep give the refetch and rebuild
        // time to finish.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(50);
        }

        // Exactly one rate-us row must remain, so a rebuild that appended its items again would
        // fail here.
        assertEquals(1, texts(earn).stream().filter("Like the app? Rate us"::equals).count());
    }

    // ---- helpers ----

    /** Rewards are posted in the background, so the user taps Refresh until the pending credit shows. */
    private static void refreshUntilPending(ListView earn, String pending) throws InterruptedException {
        // Up to 20 refresh taps, each followed by about 1.5 s of looper and real time; the loop
        // stops as soon as the amount shows, and the assert reports the last value seen.
        for (int i = 0; i < 20 && !pending.equals(text(earn, R.id.pending_balance_acc_balance)); i++) {
            earn.findViewById(R.id.pending_balance_refresh).performClick();
            for (int j = 0; j < 10; j++) {
                idle();
                Thread.sleep(50);
            }
        }
        assertEquals(pending, text(earn, R.id.pending_balance_acc_balance));
    }

    /** A signed-up user with a completed profile starts the app; a fresh install lands on the Earn tab. */
    private ListView openEarnTab() throws Exception {
        StubServers.start();
        phone = "4477008" + NEXT_PHONE.getAndIncrement();
        AppTestSupport.logIn(phone);
        // Profile data and granted permissions are in place before the router starts; the test
        // then expects it to hand over to MainActivity.
        APIDigestClient.getInstance().setUserSocialData(new JSONObject().put("fname", "Ada").put("lname", "Obi").put("email", "ada@example.org"));
        Shadows.shadowOf(App.getInstance()).grantPermissions(AppTestSupport.requestedPermissions());
        open(RouterActivity.class, new Intent(App.getInstance(), RouterActivity.class));
        // The router is the first screen opened in this test, hence index 0.
        Intent next = AppTestSupport.waitForStartedActivity(opened.get(0).get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = open(MainActivity.class, next);
        assertEquals("Earn", main.getTitle().toString());
        ListView earn = main.findViewById(R.id.free_credits_list);
        // The rows arrive in the background: the list must be visible and hold a vendor row before
        // tests use it.
        waitFor("the vendors", () -> earn.getVisibility() == View.VISIBLE && row(earn, "Tap an ad") != null);
        return earn;
    }

    /** Taps the vendor's row, waits for its ad or offer wall and taps its Open. */
    private void tapAd(ListView earn, String vendor) throws Exception {
        row(earn, vendor).performClick();
        // A ProgressDialog is also an AlertDialog, so it is excluded, and the wait lasts until the
        // ad or offer dialog itself is showing.
        waitFor(vendor, () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog ad = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is Open; the dialog must have closed after it.
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(ad.isShowing());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return AppTestSupport.open(type, intent, opened);
    }

    /** The list row that shows the label, or null. */
    private static View row(ListView list, String label) {
        // Only rows the ListView has laid out are its children, so a label scrolled off screen
        // gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.free_credits_item_text);
            if (text != null && label.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String messageOf(Dialog dialog) {
        // No dialog, or one already dismissed, gives null, so waitFor keeps polling.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The texts of the visible views, in screen order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // The visibility test in the loop condition means an invisible group adds neither its own
        // text nor its children's.
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
