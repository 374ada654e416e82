/*
 * Runs a Google Play in-app purchase for one SKU and reports it to the backend. Both public entry
 * points go through initInnAppBilling, which sets up an IabHelper and queries owned items.
 * checkInventory only resends owned, unacknowledged purchases of the last saved SKU.
 * initInnAppBillingAndStartPaymanet consumes any owned copy and then launches the purchase flow. A
 * finished purchase goes to requestWebForPayment, which sends its JSON and signature to the server
 * on a background thread, then acknowledges, consumes and disposes. The callbacks share mIabHelper
 * and activity; disposal nulls both, and callbacks that check mIabHelper stop after it.
 */
package com.zenvevo.AVTMobile.account.payments;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.billing.util.IabHelper;
import com.zenvevo.AVTMobile.billing.util.IabResult;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.networking.APIDigestClient;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.AVTMobile.utils.Utils;

public class GooglePaymentHelper {

    private static final String TAG = "GooglePaymentHelper";

    /**
     * Passed to launchPurchaseFlow as the request code for the purchase result.
     */
    public static final int IAB_REQUEST_CODE = 10001;

    private Activity activity;
    private IabHelper mIabHelper;

    /**
     * After disposal an instance has no activity, and BuyCreditActivity builds a new one for each
     * tap.
     */
    public static GooglePaymentHelper newInstanse(Activity activity) {
        return new GooglePaymentHelper(activity);
    }

    private GooglePaymentHelper(Activity activity) {
        this.activity = activity;
    }

    public void checkInventory() {
        if (!Utils.hasInnAppBilling()) {
            return;
        }

        // Without a saved SKU there is nothing to look for, so no billing setup starts.
        String purchaseSku = App.getInstance().getPreferences().getLastGooglePaymentSku();
        if (purchaseSku == null)
            return;

        initInnAppBilling(purchaseSku, true);
    }

    public void initInnAppBillingAndStartPaymanet(final String googleIabSku) {
        if (!Utils.hasInnAppBilling()) {
            return;
        }

        initInnAppBilling(googleIabSku, false);
    }

    /**
     * justInit true only recovers an earlier purchase; false buys the SKU.
     */
    private void initInnAppBilling(final String googleIabSku, final boolean justInit) {
        if (!Utils.hasInnAppBilling()) {
            return;
        }

        mIabHelper = new IabHelper(activity);
        mIabHelper.startSetup(result -> {
            // The setup callback can arrive after disposal; a null helper ends the flow there.
            if (mIabHelper == null) {
                return;
            }

            if (result.isSuccess()) {
                mIabHelper.queryInventoryAsync((result1, inventory) -> {
                    if (result1.isSuccess()) {
                        boolean hasPurchasedItem = inventory.hasPurchase(googleIabSku);

                        if (justInit) {
                            if (hasPurchasedItem) {
                                Purchase purchase = inventory.getPurchase(googleIabSku);
                                // Only purchases that are both PURCHASED and not yet acknowledged
                                // are sent; pending or already acknowledged ones are left alone.
                                if (purchase.getPurchaseState () == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                                    requestWebForPayment(inventory.getPurchase(googleIabSku));
                                }
                            }
                        } else {
                            // Google Play does not sell an item that is still owned, so an
                            // existing copy of the SKU is consumed first; if that fails, billing
                            // is disposed and no purchase starts.
                            if (hasPurchasedItem) {
                                mIabHelper.consumeAsync(inventory.getPurchase(googleIabSku),
                                        (purchase, result2) -> {
                                            if (result2.isSuccess()) {
                                                makeGooglePayment(googleIabSku);
                                            } else {
                                                disposeInnAppBilling();
                                            }
                                        });
                            } else {
                                makeGooglePayment(googleIabSku);
                            }
                        }
                    }
                });
            } else if (!justInit) {
                // No Google Play billing on this device: the purchase ends unpaid and the user is told.
                DialogUtils.showAlertDialog(activity, R.string.google_can_not_pay_title, R.string.google_can_not_pay_description);
                disposeInnAppBilling();
            }
        });
    }

    private void makeGooglePayment(final String googleIabSku) {
        if (!Utils.hasInnAppBilling()) {
            return;
        }

            if (mIabHelper == null) {
                return;
            }

            try {
                // An IllegalStateException from the launch is reported and no purchase starts.
                mIabHelper.launchPurchaseFlow(activity,
                        googleIabSku,
                        IAB_REQUEST_CODE,
                        mPurchaseFinishedListener,
                        "");
            } catch (IllegalStateException e) {
                trackException(e);
            }

    }

    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            if (!Utils.hasInnAppBilling()) {
                return;
            }

            if (mIabHelper == null) {
                return;
            }

            // A failed result just releases billing; a successful one goes on to the server.
            if (result.isFailure()) {
                disposeInnAppBilling();
            } else if (result.isSuccess()) {
                requestWebForPayment(purchase);
            }
        }
    };

    private void requestWebForPayment(final Purchase purchase) {
        if (!Utils.hasInnAppBilling()) {
            return;
        }

        // The original JSON and signature are what the server receives; they are read on the
        // calling thread before the background task runs.
        final String payload = purchase.getOriginalJson();
        final String signature = purchase.getSignature();

        App.getInstance().submitRunnableTask(() -> {
            try {
                // The network call runs off the UI thread; only if it returns without throwing
                // does the acknowledge run back on the UI thread.
                APIDigestClient.getInstance().makeGooglePayment(payload, signature);

                App.getInstance().runTaskOnUiThread(() -> mIabHelper.acknowledgePurchase(purchase, (ackResult) -> {
                    mIabHelper.consumeAsync(purchase, (consumedPurchase, consumeResult) -> {
                        disposeInnAppBilling();
                    });
                }));
            } catch (Exception e) {
                // When the server call throws, the purchase is still acknowledged and consumed,
                // here straight from the background thread, and the error is reported.
                mIabHelper.acknowledgePurchase(purchase, (ackResult) -> {
                    mIabHelper.consumeAsync(purchase, (consumedPurchase, consumeResult) -> {
                        disposeInnAppBilling();
                    });
                });
                trackException(e);
            }
        });
    }

    private void disposeInnAppBilling() {
        if (!Utils.hasInnAppBilling()) {
            return;
        }

        // The null checks in the callbacks rely on this field being cleared here.
        if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
        this.activity = null;
    }

    private static void trackException(Throwable e) {
        AvtGoogleAnalitics.trackException(e, TAG);
    }
}
