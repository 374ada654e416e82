/*
 * Tests the buy-credit screen under Robolectric: the rows built from the server's payment links,
 * and the Google Play row. Each test signs up a new phone number, then reaches the screen from the
 * Account tab and waits until its rows are filled. Rows are found by their index in the items
 * layout: the three link rows come first, and the Play row follows only when the Play Store
 * package is installed. The Play test swaps BillingClient's static builder for Mockito mocks whose
 * calls answer OK at once. It then hands the app a purchase and checks the receipt the server got,
 * and that acknowledge, consume and endConnection ran in that order.
 */
package com.zenvevo.AVTMobile.account.payments;

import static com.zenvevo.AVTMobile.AppTestSupport.texts;
import static com.zenvevo.AVTMobile.AppTestSupport.waitFor;
import static com.zenvevo.AVTMobile.account.AccountTest.closeAll;
import static com.zenvevo.AVTMobile.account.AccountTest.next;
import static com.zenvevo.AVTMobile.account.AccountTest.openAccountTab;
import static com.zenvevo.AVTMobile.account.AccountTest.serverBase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.AccountTest;
import com.zenvevo.AVTMobile.activities.MainActivity;
import com.zenvevo.mobile.classes.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServers;

/**
 * Buy credit from the Account tab: the server's payment links, and Google Play purchases, which
 * the server checks. Robolectric has no Google Play: only a test's own calls add the Play Store
 * app or play Google Play's part behind the billing library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class BuyCreditTest {

    /**
     * Shared by every test in the class, so each sign-up gets its own number (900500, then 900501,
     * and so on) and one test's receipts and balance never appear in another's lookups.
     */
    private static final AtomicInteger NEXT_PHONE = new AtomicInteger(900500);

    private String phone;

    @Before
    public void signedUpUser() throws Exception {
        // The returned phone string is the one used later in the expected pay URL and in the
        // StubServers lookups.
        phone = AccountTest.signUp(NEXT_PHONE.getAndIncrement());
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so screens left open by one test do not
        // carry into the next.
        closeAll();
    }

    @Test
    public void buyCreditListsTheServersLinksAndOpensOne() throws Exception {
        BuyCreditActivity buy = openBuyCredit();
        // Rows keep the server's order, so index 1 is the $10 link clicked below.
        assertEquals(List.of("Buy $5 of credit", "Buy $10 of credit", "Buy $20 of credit"), rows(buy));

        row(buy, 1).performClick();
        Intent web = Shadows.shadowOf(buy).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        String hash = App.getInstance().getPreferences().getCurrentHash();
        // The link is server base + "/web/pay/" + phone + "/" + current hash + "/" + amount; for
        // row 1 the last segment is 10.
        assertEquals(serverBase() + "/web/pay/" + phone + "/" + hash + "/10", web.getData().toString());
        assertEquals("Buy $10 of credit", web.getStringExtra("title"));
    }

    @Test
    public void aPurchaseAttemptWithoutTheStoreEndsUnpaid() throws Exception {
        // no Play Store: Google Play is not offered
        assertFalse(rows(openBuyCredit()).contains("Buy $5 with Google Play"));
        // Closes the screen that was built without the store, so the next openBuyCredit starts a
        // new one after installPlayStore.
        AccountTest.closeScreens();

        // the Play Store app, but no billing service answers: the purchase ends at setup and the screen says so
        installPlayStore();
        BuyCreditActivity buy = openBuyCredit();
        // With the store present, the Play row comes after the three link rows, at index 3.
        assertEquals("Buy $5 with Google Play", rows(buy).get(3));
        assertTrue(texts(row(buy, 3)).contains("Paid through your Google account"));
        row(buy, 3).performClick();
        // The message does not appear at the moment of the click, so the test polls for a shown
        // dialog.
        waitFor("the message", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(buy.getString(R.string.google_can_not_pay_description), AccountTest.dialogMessage());

        assertEquals(List.of(), StubServers.googleReceiptsOf(phone));
        // No receipt reached the server and the balance is still the 0.50 the other test also sees
        // after sign-up.
        assertEquals(0.50, StubServers.balanceOf(phone), 0.0001);
    }

    @Test
    public void aPlayPurchaseIsSentToTheServerThenAcknowledgedAndConsumed() throws Exception {
        installPlayStore();
        // Google Play, as the billing library reaches it, is played by the test
        BillingClient play = mock(BillingClient.class);
        BillingClient.Builder builder = mock(BillingClient.Builder.class);
        // Captures the PurchasesUpdatedListener the app hands to setListener, so the test can
        // later deliver a finished purchase as Google Play would.
        AtomicReference<PurchasesUpdatedListener> updates = new AtomicReference<>();
        // Records every token passed to consumeAsync; the first one is echoed back to the app's
        // listener, and a non-empty list is what the test waits on.
        List<String> consumed = new ArrayList<>();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        when(builder.setListener(any())).thenAnswer(call -> {
            updates.set(call.getArgument(0));
            return builder;
        });
        when(builder.enablePendingPurchases()).thenReturn(builder);
        when(builder.build()).thenReturn(play);
        // Together with the startConnection answer below, the app sees a connected client whose
        // setup reports OK at once.
        when(play.isReady()).thenReturn(true);
        doAnswer(call -> {
            call.<BillingClientStateListener>getArgument(0).onBillingSetupFinished(ok);
            return null;
        }).when(play).startConnection(any());
        doAnswer(call -> {
            // Reports no earlier purchases, so the only purchase the app handles is the one
            // delivered below.
            call.<PurchasesResponseListener>getArgument(1).onQueryPurchasesResponse(ok, List.of());
            return null;
        }).when(play).queryPurchasesAsync(anyString(), any());
        // A single in-app product with id avt_credit_5, returned for any details query, so the $5
        // Play row has an item to launch.
        SkuDetails item = new SkuDetails("{\"productId\":\"avt_credit_5\",\"type\":\"inapp\",\"price\":\"$5.00\"}");
        doAnswer(call -> {
            call.<SkuDetailsResponseListener>getArgument(1).onSkuDetailsResponse(ok, List.of(item));
            return null;
        }).when(play).querySkuDetailsAsync(any(), any());
        // The billing flow returns OK without any UI; the purchase itself only arrives later
        // through updates.
        when(play.launchBillingFlow(any(), any())).thenReturn(ok);
        doAnswer(call -> {
            call.<AcknowledgePurchaseResponseListener>getArgument(1).onAcknowledgePurchaseResponse(ok);
            return null;
        }).when(play).acknowledgePurchase(any(), any());
        doAnswer(call -> {
            consumed.add(call.<ConsumeParams>getArgument(0).getPurchaseToken());
            call.<ConsumeResponseListener>getArgument(1).onConsumeResponse(ok, consumed.get(0));
            return null;
        }).when(play).consumeAsync(any(), any());

        // The static mock lives only inside this block; while it does, BillingClient.newBuilder
        // yields the mocked builder, so the screen builds the mocked client. The captured listener
        // keeps working after the block closes.
        try (MockedStatic<BillingClient> library = mockStatic(BillingClient.class)) {
            library.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
            BuyCreditActivity buy = openBuyCredit();
            row(buy, 3).performClick();
            // Checks the flow is launched from the buy-credit screen itself.
            verify(play).launchBillingFlow(eq(buy), any());
        }

        String json = "{\"orderId\":\"GPA.3301-0001\",\"packageName\":\"com.zenvevo.AVTMobile\",\"productId\":\"avt_credit_5\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"token-5\",\"acknowledged\":false}";
        // The purchase is unacknowledged, so the app has to acknowledge it before consuming it.
        updates.get().onPurchasesUpdated(ok, List.of(new Purchase(json, "c2lnbmF0dXJl")));
        // The consume is the last Play step before endConnection, so once a token is recorded the
        // server call and the acknowledge have already happened.
        waitFor("the consume", () -> !consumed.isEmpty());

        // The server received the purchase's JSON exactly as Google Play delivered it.
        assertEquals(List.of(json), StubServers.googleReceiptsOf(phone));
        assertEquals(List.of("token-5"), consumed);
        // Checks that acknowledge for token-5 comes before consume, which comes before
        // endConnection.
        InOrder order = inOrder(play);
        order.verify(play).acknowledgePurchase(argThat(params -> params.getPurchaseToken().equals("token-5")), any());
        order.verify(play).consumeAsync(any(), any());
        order.verify(play).endConnection();
        // the stand-in server cannot check a Play receipt, so no credit is added
        assertEquals(0.50, StubServers.balanceOf(phone), 0.0001);
    }

    private static BuyCreditActivity openBuyCredit() throws Exception {
        // Opens the Account tab, clicks the buy-credit button inside the account list and takes
        // the next started activity, then waits because the rows are filled only after the payment
        // links load.
        MainActivity main = openAccountTab();
        main.findViewById(R.id.acc_listview).findViewById(R.id.acc_buy_credit_btn).performClick();
        BuyCreditActivity buy = next(main, BuyCreditActivity.class);
        waitFor("the payment links", () -> !rows(buy).isEmpty());
        return buy;
    }

    private static void installPlayStore() {
        // Registering a package named com.android.vending with Robolectric's package manager is
        // what makes the app see the Play Store; without this call it reports the store missing.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        Shadows.shadowOf(App.getInstance().getPackageManager()).installPackage(store);
    }

    private static View row(BuyCreditActivity buy, int index) {
        // No bounds check is made: an index past the last row gives null, and a click on it fails.
        return ((ViewGroup) buy.findViewById(R.id.buy_credit_items_layout)).getChildAt(index);
    }

    /** The first text of each row. */
    private static List<String> rows(BuyCreditActivity buy) {
        // Reads the buy_credit_text view of each child in layout order; the list is empty until
        // the links have loaded, which openBuyCredit waits on.
        List<String> rows = new ArrayList<>();
        ViewGroup items = buy.findViewById(R.id.buy_credit_items_layout);
        for (int i = 0; i < items.getChildCount(); i++) {
            rows.add(((android.widget.TextView) items.getChildAt(i).findViewById(R.id.buy_credit_text)).getText().toString());
        }
        return rows;
    }
}
