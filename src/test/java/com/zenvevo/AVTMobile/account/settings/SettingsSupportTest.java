/*
 * Tests settings, cache clearing, support, in-app web pages, session expiry and the rate prompt
 * under Robolectric against the stub servers. Each test starts the stub servers, logs in a new
 * phone number and marks the profile complete. Screens are opened through open and next, which add
 * every ActivityController to opened so that @After can close them all. Tests check results on the
 * server, on disk, in started intents or in shown dialogs, and poll with waitFor for results that
 * arrive later. A test that removes a controller from opened drives that screen's lifecycle
 * itself, to restart it or to send it to the background.
 */
package com.zenvevo.AVTMobile.account.settings;

import static com.zenvevo.AVTMobile.AppTestSupport.texts;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.AppTestSupport;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.plans.OfferWebView;
import com.zenvevo.AVTMobile.account.support.ProblemDescriptionActivity;
import com.zenvevo.AVTMobile.account.support.SupportActivity;
import com.zenvevo.AVTMobile.activities.MainActivity;
import com.zenvevo.AVTMobile.activities.RouterActivity;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetAccountInfoTask;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetServiceInfoTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;
import com.zenvevo.AVTMobile.utils.RateThisApp;
import com.zenvevo.mobile.classes.WebActivity;
import com.zenvevo.mobile.classes.WebAppInterface;
import com.zenvevo.mobile.clearCache.ClearCacheActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.Dispatchers;
import stubserver.StubServers;

/**
 * Settings, clear cache, support, the in-app web page, session expiry and the rate-the-app dialog,
 * used as a signed-up user against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SettingsSupportTest {

    /**
     * Gives each test its own number, so server-side settings and dropped accounts from one test
     * never affect another.
     */
    private static final AtomicInteger NEXT_PHONE = new AtomicInteger(800100);

    private String phone;
    /**
     * Controllers of the screens opened through open or next, in opening order; whatever is still
     * listed is closed after the test.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void signedUpUser() throws Exception {
        StubServers.start();
        // The counter is appended to a fixed prefix, so the first test logs in as 4477008800100.
        phone = "4477008" + NEXT_PHONE.getAndIncrement();
        AppTestSupport.logIn(phone);
        // Set before any screen opens, so every screen in these tests starts with a completed
        // profile.
        App.getInstance().getPreferences().setProfileCompleted(true);
    }

    @After
    public void closeScreens() {
        AppTestSupport.closeAll(opened);
    }

    @Test
    public void hideCallerIdReachesTheServerAndSurvivesARestart() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class);
        // Row 1 is the second visible list row; the text assertion confirms it is the caller ID
        // switch.
        View row = ((ListView) settings.findViewById(R.id.settings_listview)).getChildAt(1);
        assertEquals("Hide caller ID", ((TextView) row.findViewById(R.id.settings_item_text)).getText().toString());
        assertFalse(((SwitchCompat) row.findViewById(R.id.settings_item_switch)).isChecked());

        row.performClick();
        // The click sends the change to the server; the test polls StubServers until it records
        // hide caller ID for this phone.
        waitFor("the setting on the server", () -> StubServers.hideCallerIdOf(phone));

        // Removes the settings screen from opened and destroys it, so the screen opened next is a
        // new instance that has to get its checked state from stored or server data.
        opened.remove(0).pause().stop().destroy();
        settings = open(SettingsActivity.class);
        row = ((ListView) settings.findViewById(R.id.settings_listview)).getChildAt(1);
        assertTrue(((SwitchCompat) row.findViewById(R.id.settings_item_switch)).isChecked());
    }

    @Test
    public void clearCacheFreesTheFilesOfTheChosenAge() throws Exception {
        File cache = Glide.getPhotoCacheDir(App.getInstance());
        // old.0 is 40 days old and recent.0 is new; each holds 1000 bytes.
        File old = file(cache, "old.0", 40);
        File recent = file(cache, "recent.0", 0);

        SettingsActivity settings = open(SettingsActivity.class);
        ((ListView) settings.findViewById(R.id.settings_listview)).getChildAt(3).performClick();
        // Takes the activity the settings screen started, which must be ClearCacheActivity.
        ClearCacheActivity clear = next(settings, ClearCacheActivity.class);
        // The sizes are worked out after the screen opens; the calculating message is hidden once
        // they are done.
        waitFor("the sizes", () -> clear.findViewById(R.id.message_calculating).getVisibility() == View.GONE);

        RecyclerView options = clear.findViewById(R.id.options);
        assertEquals(3, options.getChildCount());
        options.getChildAt(1).performClick(); // older than a month
        Button button = clear.findViewById(R.id.button_clear_cache);
        assertTrue(button.isEnabled());
        // Only old.0 (1000 bytes, 40 days) is older than a month, so the button offers 1.0 kB;
        // recent.0 is left out.
        assertEquals("Clear 1.0 kB", button.getText().toString());
        button.performClick();

        // The screen finishing marks the end of the clearing, so the toast and the files are
        // checked only after it.
        waitFor("the screen to close", clear::isFinishing);
        assertEquals("Cache cleared.", ShadowToast.getTextOfLatestToast());
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void clearingWhileTheSizesAreStillCountedFreesTheFilesToo() throws Exception {
        File cache = Glide.getPhotoCacheDir(App.getInstance());
        List<File> old = new ArrayList<>();
        // 1000 files of 1000 bytes, each 100 days old, so every one falls under the three-month
        // option clicked below.
        for (int i = 0; i < 1000; i++) {
            old.add(file(cache, "old." + i, 100));
        }
        // the background threads are busy until the user has tapped, so the sizes are still being counted then
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors());
        // Dispatchers.Default runs on as many threads as there are CPU cores, with at least two,
        // so this many blockers take every worker. busy counts them as they start, and tapped
        // releases them.
        CountDownLatch busy = new CountDownLatch(threads);
        CountDownLatch tapped = new CountDownLatch(1);
        for (int i = 0; i < threads; i++) {
            Dispatchers.getDefault().dispatch(EmptyCoroutineContext.INSTANCE, () -> {
                busy.countDown();
                try {
                    tapped.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        // Returns only once every blocker is running, so no worker is free when the screen opens.
        busy.await();
        ClearCacheActivity clear = open(ClearCacheActivity.class);
        ((RecyclerView) clear.findViewById(R.id.options)).getChildAt(2).performClick(); // older than 3 months
        clear.findViewById(R.id.button_clear_cache).performClick();
        // The workers are released only after the clear button is clicked, so the size count
        // cannot have finished before the clear request.
        tapped.countDown();

        waitFor("the screen to close", clear::isFinishing);
        for (File f : old) {
            // Each file is checked on its own, and a failure names the file that was left behind.
            assertFalse(f.getName(), f.exists());
        }
    }

    @Test
    public void aProblemReportOpensTheMailComposerWithItsCategory() throws Exception {
        SupportActivity support = open(SupportActivity.class);
        support.findViewById(R.id.support_problem_cat).performClick();
        // Picks the third category; the title assertion below shows it is billing and payments.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ProblemDescriptionActivity describe = next(support, ProblemDescriptionActivity.class);
        assertEquals("PROBLEM: BILLING AND PAYMENTS",
                ((TextView) describe.findViewById(R.id.problem_desc_title)).getText().toString());

        ((EditText) describe.findViewById(R.id.problem_desc_edittext)).setText("I was charged twice");
        describe.findViewById(R.id.problem_desc_btn_textview).performClick();
        // The mail composer is started for a result: ACTION_SENDTO to the support address, with
        // the category in the subject and the typed text at the start of the body.
        ShadowActivity.IntentForResult mail = Shadows.shadowOf(describe).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SENDTO, mail.intent.getAction());
        assertEquals("support@avt.example", mail.intent.getData().getSchemeSpecificPart());
        assertEquals("Problem Report - Billing and payments", mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("I was charged twice"));

        // back from the composer, the screen closes
        ActivityController<? extends Activity> composerOpen = opened.remove(opened.size() - 1).pause().stop();
        // A RESULT_OK from the composer is what makes the problem screen finish.
        Shadows.shadowOf(describe).receiveResult(mail.intent, Activity.RESULT_OK, null);
        assertTrue(describe.isFinishing());
        composerOpen.destroy();
    }

    @Test
    public void theLiveChatPageClosesItselfThroughThePageCall() throws Exception {
        NewAsyncTaskManager.getInstance().runAsyncTask(new GetServiceInfoTask());
        // The live chat row needs the support info that GetServiceInfoTask saves, so the test
        // waits for it before opening the screen.
        waitFor("the support info", () -> App.getInstance().getPreferences().getSupportInfo() != null);
        SupportActivity support = open(SupportActivity.class);
        assertEquals("Live chat", ((TextView) support.findViewById(R.id.support_live_chat)).getText().toString());

        support.findViewById(R.id.support_live_chat).performClick();
        WebActivity web = next(support, WebActivity.class);
        // The page's WebView is the first child of the container.
        WebView page = (WebView) ((ViewGroup) web.findViewById(R.id.webView_container)).getChildAt(0);
        String url = Shadows.shadowOf(page).getLastLoadedUrl();
        // Only the prefix up to the phone number is checked; the rest of the URL is not asserted.
        assertTrue(url, url.startsWith(System.getProperty("avt.server") + "/web/support/" + phone + "/"));

        // the page's Close button runs window.AndroidAvtMobile.finishWebView()
        ((WebAppInterface) Shadows.shadowOf(page).getJavascriptInterface("AndroidAvtMobile")).finishWebView();
        assertTrue(web.isFinishing());
    }

    @Test
    public void aWebPageOpenedForResultRefreshesTheAccountWhenItCloses() throws Exception {
        SupportActivity support = open(SupportActivity.class);
        // Changes the setting on the server only; the local caller ID status changes once the
        // account is refreshed, which the final waitFor checks.
        APIDigestClient.getInstance().setAccountSettings("hide_caller_id", true);
        WebActivity.openWebView(support, System.getProperty("avt.server") + "/web/level", "Gold level", WebActivity.TARGET_WEBVIEW);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(support).getNextStartedActivityForResult();
        // With TARGET_WEBVIEW, openWebView starts WebActivity for a result under
        // WebActivity.REQUEST_CODE.
        assertEquals(WebActivity.REQUEST_CODE, started.requestCode);
        WebActivity web = open(WebActivity.class, started.intent);
        // The title is shown in upper case: "Gold level" becomes "GOLD LEVEL".
        assertEquals("GOLD LEVEL", web.getSupportActionBar().getTitle().toString());

        web.onBackPressed();
        assertTrue(web.isFinishing());
        // Delivers the canceled result that a back press produces; even a canceled result from the
        // page leads to the account refresh.
        Shadows.shadowOf(support).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        waitFor("the account settings", () -> App.getInstance().getPreferences().getCallerIdStatus());
    }

    @Test
    public void mailAndStoreLinksLeaveThePageAndOfflineShowsADialog() throws Exception {
        SupportActivity support = open(SupportActivity.class);
        Intent intent = new Intent(support, WebActivity.class).setData(android.net.Uri.parse(System.getProperty("avt.server") + "/web/level"));
        WebActivity web = open(WebActivity.class, intent);
        WebView page = (WebView) ((ViewGroup) web.findViewById(R.id.webView_container)).getChildAt(0);

        // Robolectric loads no page, so the link handling is called directly. A mailto link
        // becomes ACTION_SEND, with the address in the EXTRA_EMAIL array and the subject query
        // parameter in EXTRA_SUBJECT.
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@avt.example?subject=Gold");
        Intent mail = Shadows.shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@avt.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Gold", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A market link is passed on as ACTION_VIEW with the same URI.
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.zenvevo.AVTMobile");
        Intent store = Shadows.shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zenvevo.AVTMobile", store.getDataString());

        // With no active network, openWebView starts nothing and shows the no-internet dialog.
        Shadows.shadowOf((android.net.ConnectivityManager) App.getInstance().getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        WebActivity.openWebView(support, System.getProperty("avt.server") + "/web/level", null, WebActivity.TARGET_WEBVIEW);
        assertNull(Shadows.shadowOf(support).getNextStartedActivity());
        assertNotNull(dialogWith("No internet"));
    }

    @Test
    public void aPageWithDataItDoesNotUseAndLinksNoAppTakesKeepTheScreenOpen() throws Exception {
        SupportActivity support = open(SupportActivity.class);
        // The extra argument passes JSON data along with the page.
        WebActivity.openWebView(support, System.getProperty("avt.server") + "/web/level", null, WebActivity.TARGET_WEBVIEW, "{\"code\":\"GOLD\"}");
        WebActivity web = open(WebActivity.class, Shadows.shadowOf(support).getNextStartedActivityForResult().intent);
        WebView page = (WebView) ((ViewGroup) web.findViewById(R.id.webView_container)).getChildAt(0);
        // Called by hand, since Robolectric does not load the page and would never report it
        // finished.
        Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, Shadows.shadowOf(page).getLastLoadedUrl());

        // With this on, Robolectric's startActivity throws for intents that no installed activity
        // handles, as here for both links.
        Shadows.shadowOf(App.getInstance()).checkActivities(true); // no mail app, no store
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@avt.example");
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.zenvevo.AVTMobile");
        // Neither link, nor the failed starts, closes the page.
        assertFalse(web.isFinishing());
    }

    @Test
    public void anOfferPageOpensForTheUsersAccountAndCloses() throws Exception {
        NewAsyncTaskManager.getInstance().runAsyncTask(new GetAccountInfoTask(App.getInstance()));
        // The offer URL includes the account hash, so the test waits until GetAccountInfoTask has
        // saved one.
        waitFor("the account info", () -> !App.getInstance().getPreferences().getCurrentHash().isEmpty());
        String buyUrl = System.getProperty("avt.server") + "/web/offer/234";
        OfferWebView offer = open(OfferWebView.class, new Intent(App.getInstance(), OfferWebView.class).putExtra("buyUrl", buyUrl));

        WebView page = offer.findViewById(R.id.offer_webview);
        assertEquals(buyUrl + "/" + phone + "/" + App.getInstance().getPreferences().getCurrentHash() + "/1",
                Shadows.shadowOf(page).getLastLoadedUrl());
        offer.findViewById(R.id.close_webview).performClick();
        assertTrue(offer.isFinishing());
    }

    @Test
    public void anAccountTheServerDroppedSendsTheAppBackToTheStart() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class);
        // The account is dropped before the click, so the settings request that follows is the
        // first to find it gone.
        StubServers.dropAccount(phone);
        ((ListView) settings.findViewById(R.id.settings_listview)).getChildAt(1).performClick();

        waitFor("the expiry dialog", () -> dialogWith("Session expired") != null);
        ((AlertDialog) dialogWith("Session expired")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the dialog button before the results are checked.
        idle();

        // Confirming sends the app to RouterActivity, finishes the settings screen and logs the
        // user out.
        assertEquals(RouterActivity.class.getName(),
                Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertFalse(App.getInstance().isLoggedIn());
    }

    @Test
    public void rateTheAppShowsOnceTwoCallsWentThroughAndNotAgainAfterRateNow() throws Exception {
        RateThisApp.successfulCallMade(App.getInstance()); // as the call screen does when a call connects
        open(MainActivity.class);
        // One successful call is not enough for the prompt to show.
        assertNull(dialogWith("Rate AVT Mobile"));
        opened.remove(0).pause().stop().destroy();

        RateThisApp.successfulCallMade(App.getInstance());
        open(MainActivity.class);
        ((AlertDialog) dialogWith("Rate AVT Mobile")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        opened.remove(0).pause().stop().destroy();

        // two days later
        App.getInstance().getSharedPreferences("RateThisApp", 0).edit()
                .putLong("rta_install_date", System.currentTimeMillis() - 3 * 86_400_000L).commit();
        open(MainActivity.class);
        assertNull(dialogWith("Rate AVT Mobile"));
    }

    // ---- helpers ----

    /** The showing dialog with this text, or null. */
    private static Dialog dialogWith(String text) {
        // Scans every dialog shown so far, not only the latest, and returns the first one that is
        // still showing and has a view whose text equals this text exactly.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    private static File file(File dir, String name, int daysOld) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 1000 bytes, which the clear-cache button shows as 1.0 kB per file.
            out.write(new byte[1000]);
        }
        // The long literal keeps the product from overflowing: 100 days is 8,640,000,000 ms, more
        // than an int can hold.
        f.setLastModified(System.currentTimeMillis() - daysOld * 86_400_000L);
        return f;
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        // Delegates to AppTestSupport, which adds the new screen's controller to opened.
        return AppTestSupport.next(from, expected, opened);
    }

    private <T extends Activity> T open(Class<T> type) {
        // Opens the screen with a plain intent for that class.
        return open(type, new Intent(App.getInstance(), type));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // The controller is added to opened, so the screen is closed after the test unless the
        // test removes it first.
        return AppTestSupport.open(type, intent, opened);
    }
}
