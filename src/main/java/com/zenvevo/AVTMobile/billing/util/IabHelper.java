/*
 * Wraps one BillingClient behind callback interfaces for one-time in-app items. The helper is the
 * client's own PurchasesUpdatedListener: launchPurchaseFlow stores the caller's listener in
 * mPurchaseListener, and onPurchasesUpdated later reports to it, so that field is the state the
 * two share. startSetup has to report success before launchPurchaseFlow, which checks that the
 * client is ready. queryInventoryAsync, acknowledgePurchase and consumeAsync pass straight to the
 * client and turn each BillingResult into an IabResult. dispose ends the connection and drops the
 * listener.
 */
package com.zenvevo.AVTMobile.billing.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * In-app billing of one-time items over the Play Billing Library: connect, list owned items, buy,
 * acknowledge and consume. Every answer comes back through a one-method listener; where Google
 * Play cannot be reached the answer is a failed IabResult and nothing is bought.
 */
public class IabHelper implements PurchasesUpdatedListener {

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnAcknowledgeFinishedListener {
        void onAcknowledgeFinished(IabResult result);
    }

    public interface OnConsumeFinishedListener {
        /**
         * Unlike the other listeners, this one receives the purchase first and the result second.
         */
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Set in the constructor and cleared only by dispose.
     */
    private BillingClient mBillingClient;

    /**
     * The listener of the latest launchPurchaseFlow; a new launch replaces it, so only one
     * purchase flow reports at a time.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        // setListener(this) routes purchase updates to onPurchasesUpdated, and the library
        // requires enablePendingPurchases before build.
        mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                IabResult result = new IabResult(billingResult);
                Log.d(TAG, "Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is only logged and no listener is told. isReady turns
                // false, so launchPurchaseFlow throws until startSetup connects again.
                Log.d(TAG, "Billing service disconnected");
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Only INAPP items are requested. The Inventory is built from the list Play returns even
        // when the result failed, so callers check the result before reading it.
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                (billingResult, purchases) -> listener.onQueryInventoryFinished(new IabResult(billingResult), new Inventory(purchases)));
    }

    /**
     * Looks the SKU up and opens Google Play's purchase screen; the outcome reaches the listener
     * through onPurchasesUpdated. The request code and payload have no use in the library's flow.
     *
     * @throws IllegalStateException when billing is not connected
     */
    public void launchPurchaseFlow(final Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        if (mBillingClient == null || !mBillingClient.isReady()) {
            throw new IllegalStateException("Billing is not set up, cannot buy " + sku);
        }
        // Stored before the lookup so that onPurchasesUpdated, which answers after Play's screen
        // closes, can reach this listener.
        mPurchaseListener = listener;
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku))
                .setType(BillingClient.SkuType.INAPP).build();
        // Three early answers carry a null purchase: the lookup failed, Play knows no such SKU, or
        // the screen could not open. Once the screen opens, the outcome arrives only through
        // onPurchasesUpdated. get(0) is the single SKU that was asked for.
        mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetails) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listener.onIabPurchaseFinished(new IabResult(billingResult), null);
                return;
            }
            if (skuDetails == null || skuDetails.isEmpty()) {
                listener.onIabPurchaseFinished(new IabResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "No such item: " + sku), null);
                return;
            }
            BillingResult launchResult = mBillingClient.launchBillingFlow(activity,
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(0)).build());
            if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listener.onIabPurchaseFinished(new IabResult(launchResult), null);
            }
        });
    }

    /**
     * Play's answer to the purchase flow. Only a paid purchase counts as success; a pending one
     * is left to the next inventory check.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Read once into a local; after dispose it is null and late answers are dropped.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (listener == null) {
            return;
        }
        // A cancel, an error or an OK with no purchases gives exactly one failed call with a null
        // purchase.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
            listener.onIabPurchaseFinished(new IabResult(billingResult), null);
            return;
        }
        // Each purchase in the update gets its own call, so two purchases mean two callbacks. A
        // PENDING purchase arrives with an ERROR result but with the purchase attached.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                listener.onIabPurchaseFinished(new IabResult(billingResult), purchase);
            } else {
                listener.onIabPurchaseFinished(new IabResult(BillingClient.BillingResponseCode.ERROR, "Purchase is not paid yet"), purchase);
            }
        }
    }

    /**
     * Acknowledging keeps the item owned, while consumeAsync releases it so it can be bought
     * again; both work from the purchase token.
     */
    public void acknowledgePurchase(final Purchase purchase, final OnAcknowledgeFinishedListener listener) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.acknowledgePurchase(params, billingResult -> {
            IabResult result = new IabResult(billingResult);
            Log.d(TAG, "Acknowledged " + purchase.getPurchaseToken() + ": " + result);
            listener.onAcknowledgeFinished(result);
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // The token the library hands back is the one logged; the caller gets its own Purchase
        // object back.
        mBillingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
            IabResult result = new IabResult(billingResult);
            Log.d(TAG, "Consumed " + purchaseToken + ": " + result);
            listener.onConsumeFinished(purchase, result);
        });
    }

    /**
     * After dispose the helper holds no client, so launchPurchaseFlow throws
     * IllegalStateException.
     */
    public void dispose() {
        mPurchaseListener = null;
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
}
