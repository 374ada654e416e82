package com.zenvevo.AVTMobile.account.payments;

import static com.zenvevo.AVTMobile.account.AccountTest.closeAll;
import static com.zenvevo.AVTMobile.account.AccountTest.next;
import static com.zenvevo.AVTMobile.account.AccountTest.openAccountTab;
import static com.zenvevo.AVTMobile.account.AccountTest.serverBase;
import static com.zenvevo.AVTMobile.account.AccountTest.texts;
import static com.zenvevo.AVTMobile.account.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.AccountTest;
import com.zenvevo.AVTMobile.activities.MainActivity;
import com.zenvevo.AVTMobile.billing.util.IabHelper;
import com.zenvevo.AVTMobile.billing.util.IabResult;
import com.zenvevo.mobile.classes.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServers;

/**
 * Buy credit from the Account tab: the server's payment links, and Google Play purchases, which
 * the server checks. Robolectric has no Google Play: only a test's own calls add the Play Store
 * app or hand a purchase over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class BuyCreditTest {

    private static final AtomicInteger NEXT_PHONE = new AtomicInteger(900500);

    private String phone;

    @Before
    public void signedUpUser() throws Exception {
        phone = AccountTest.signUp(NEXT_PHONE.getAndIncrement());
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void buyCreditListsTheServersLinksAndOpensOne() throws Exception {
        BuyCreditActivity buy = openBuyCredit();
        assertEquals(List.of("Buy $5 of credit", "Buy $10 of credit", "Buy $20 of credit"), rows(buy));

        row(buy, 1).performClick();
        Intent web = Shadows.shadowOf(buy).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        String hash = App.getInstance().getPreferences().getCurrentHash();
        assertEquals(serverBase() + "/web/pay/" + phone + "/" + hash + "/10", web.getData().toString());
        assertEquals("Buy $10 of credit", web.getStringExtra("title"));
    }

    @Test
    public void aPurchaseAttemptWithoutTheStoreEndsUnpaid() throws Exception {
        // no Play Store: Google Play is not offered, and the helper starts no purchase
        BuyCreditActivity buy = openBuyCredit();
        assertFalse(rows(buy).contains("Buy $5 with Google Play"));
        GooglePaymentHelper.newInstanse(buy).initInnAppBillingAndStartPaymanet("avt_credit_5");
        AccountTest.closeScreens();

        // the Play Store app, but not its billing service: the row is there, the purchase ends at setup
        installPlayStore();
        buy = openBuyCredit();
        assertEquals("Buy $5 with Google Play", rows(buy).get(3));
        assertTrue(texts(row(buy, 3)).contains("Paid through your Google account"));
        row(buy, 3).performClick();
        waitFor("the billing answer", () -> logged("Setup finished: IabResult: 3 Billing service unavailable on device."));

        assertEquals(List.of(), StubServers.googleReceiptsOf(phone));
        assertEquals(0.50, StubServers.balanceOf(phone), 0.0001);
    }

    @Test
    public void aPlayPurchaseIsSentToTheServerThenAcknowledgedAndConsumed() throws Exception {
        installPlayStore();
        BuyCreditActivity buy = openBuyCredit();
        GooglePaymentHelper helper = GooglePaymentHelper.newInstanse(buy);
        helper.initInnAppBillingAndStartPaymanet("avt_credit_5");

        String json = "{\"orderId\":\"GPA.3301-0001\",\"packageName\":\"com.zenvevo.AVTMobile\",\"productId\":\"avt_credit_5\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"token-5\",\"acknowledged\":false}";
        Purchase purchase = new Purchase(json, "c2lnbmF0dXJl");
        Field finished = GooglePaymentHelper.class.getDeclaredField("mPurchaseFinishedListener");
        finished.setAccessible(true);
        ((IabHelper.OnIabPurchaseFinishedListener) finished.get(helper))
                .onIabPurchaseFinished(new IabResult(BillingClient.BillingResponseCode.OK, "Purchased"), purchase);

        waitFor("the consume", () -> logged("Consumed token-5: "));
        assertEquals(List.of(json), StubServers.googleReceiptsOf(phone));
        assertTrue(logged("Acknowledged token-5: "));
        // the stand-in server cannot check a Play receipt, so no credit is added
        assertEquals(0.50, StubServers.balanceOf(phone), 0.0001);
    }

    private static BuyCreditActivity openBuyCredit() throws Exception {
        MainActivity main = openAccountTab();
        main.findViewById(R.id.acc_listview).findViewById(R.id.acc_buy_credit_btn).performClick();
        BuyCreditActivity buy = next(main, BuyCreditActivity.class);
        waitFor("the payment links", () -> !rows(buy).isEmpty());
        return buy;
    }

    private static void installPlayStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        Shadows.shadowOf(App.getInstance().getPackageManager()).installPackage(store);
    }

    private static View row(BuyCreditActivity buy, int index) {
        return ((ViewGroup) buy.findViewById(R.id.buy_credit_items_layout)).getChildAt(index);
    }

    /** The first text of each row. */
    private static List<String> rows(BuyCreditActivity buy) {
        List<String> rows = new ArrayList<>();
        ViewGroup items = buy.findViewById(R.id.buy_credit_items_layout);
        for (int i = 0; i < items.getChildCount(); i++) {
            rows.add(((android.widget.TextView) items.getChildAt(i).findViewById(R.id.buy_credit_text)).getText().toString());
        }
        return rows;
    }

    private static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IabHelper")) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }
}
