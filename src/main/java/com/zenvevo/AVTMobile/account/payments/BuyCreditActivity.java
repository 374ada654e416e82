/*
 * Shows a screen of buying options. It starts one background fetch of payment data. When the fetch
 * reports success, it draws a top banner, a PayPal image, a list of link rows and, where in-app
 * billing exists, a Google Play purchase row. The draw methods read JSON fields that only the
 * public setters fill, so the data has to be set before the success callback for anything to
 * appear. Link and banner taps open their URL through WebActivity, and the Google row hands the
 * purchase to GooglePaymentHelper. Errors and timeouts show dialogs, and the timeout dialog can
 * restart the fetch.
 */
package com.zenvevo.AVTMobile.account.payments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.asyncTasks.AvtAsyncTask;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetPaymentLinksTask;
import com.zenvevo.AVTMobile.customViews.MyImageViewButton;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.AVTMobile.utils.Utils;
import com.zenvevo.AVTMobile.utils.imageLoader.ImageHelper;
import com.zenvevo.mobile.classes.WebActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyCreditActivity extends BaseActivity {
    /**
     * Label sent to the analytics exception tracker with every error caught on this screen.
     */
    private static final String CLASS_NAME = "BuyCreditsFragment";

    private LinearLayout linearLayout;
    /**
     * Link row data; it starts as an empty array, so a success with no links set draws no rows.
     */
    private JSONArray paymentLinks;
    /**
     * Banner settings with enable, image, link and optional target keys; it stays null unless set,
     * and null hides the banner.
     */
    private JSONObject paymentBanner;
    private JSONObject paypalBanner;
    /**
     * Starts as an empty object, so if it is never set every key lookup in setGooglePayment throws
     * and no Google row is added.
     */
    private JSONObject googlePaymentInfo;
    private View mLoadingProgress;
    /**
     * Kept so onDestroy can cancel a fetch still running; each retry replaces it with a new task.
     */
    private GetPaymentLinksTask getPaymentLinksTask;

    /**
     * Created anew on each tap of the Google row and held here so the helper outlives the click
     * callback.
     */
    private GooglePaymentHelper googlePaymentHelper;

    public BuyCreditActivity() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_credit);
        configureToolbar(R.id.buy_credit_toolbar, R.mipmap.toolbar_close);
        mLoadingProgress = findViewById(R.id.buy_credit_loading_progress);

        // Empty defaults mean a success without data yields no link rows and no Google row rather
        // than a null dereference.
        paymentLinks = new JSONArray();
        googlePaymentInfo = new JSONObject();

        linearLayout = findViewById(R.id.buy_credit_items_layout);
        startGetPaymentLinks();
    }

    private void startGetPaymentLinks() {
        // A fresh task is built on every call, including the retry after a timeout.
        getPaymentLinksTask = new GetPaymentLinksTask(this);

        if (null != mLoadingProgress) {
            mLoadingProgress.setVisibility(View.VISIBLE);
        }
        NewAsyncTaskManager.getInstance().runAsyncTask(getPaymentLinksTask);
    }

    @Override
    public void onAsyncTaskFinished(AvtTask taskName, JSONObject response, int status) {
        // Status codes handled here: success, error dialog, timeout dialog with retry. A cancel
        // closes the screen without hiding the progress view.
        if (taskName == AvtTask.GET_PAYMENT_LINKS) {
            switch (status) {
                // Draw order matters: setPaymentLinks clears the row container, so
                // setGooglePayment must run after it or its row would be removed.
                case AvtAsyncTask.STAT_SUCCESSFUL:
                    dismissProgressDialog();
                    setPaymentBanner();
                    setPaypalBanner();
                    setPaymentLinks();
                    setGooglePayment();
                    break;
                case AvtAsyncTask.STAT_ERROR:
                    dismissProgressDialog();
                    DialogUtils.showSomethingWentWrong(this, true);
                    break;
                case AvtAsyncTask.STAT_CANCELED:
                    onBackPressed();
                    break;
                case AvtAsyncTask.STAT_TIMEOUT: {
                    dismissProgressDialog();
                    showTimeOutDialog();
                }
                break;
            }
        }
    }

    private void dismissProgressDialog() {
        if (mLoadingProgress != null) {
            mLoadingProgress.setVisibility(View.GONE);
        }
    }

    private void setPaymentBanner() {
        final MyImageViewButton buyCreditIV = findViewById(R.id.buy_credit_banner_iv);

        try {
            // The banner shows only when enable reads as the text "1"; any other value, or a null
            // banner, hides it.
            if (null != paymentBanner && paymentBanner.getString("enable").equals("1")) {

                String paymentBannerUrl;
                // Higher-density screens get big_image, others small_image.
                if (Utils.isHdpiOrHigher(this)) {
                    paymentBannerUrl = paymentBanner.getString("big_image");
                } else {
                    paymentBannerUrl = paymentBanner.getString("small_image");
                }

                // Without a target key the link opens with the "webview" target.
                String target = "webview";
                if(paymentBanner.has("target"))
                {
                    target = paymentBanner.getString("target");
                }

                // Copied into effectively final locals so the click lambda can capture them.
                final String finalTarget = target;
                final String link = paymentBanner.getString("link");
                // An empty image URL hides the banner even when enable is "1".
                if (null != paymentBannerUrl && !paymentBannerUrl.equals("")) {
                    buyCreditIV.setVisibility(View.VISIBLE);

                    ImageHelper.initImageViewFromUrl(paymentBannerUrl, buyCreditIV);

                    buyCreditIV.setOnClickListener(view -> WebActivity.openWebView(BuyCreditActivity.this, Uri.parse(link), null, finalTarget));

                } else {
                    buyCreditIV.setVisibility(View.GONE);
                }
            } else {
                buyCreditIV.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            buyCreditIV.setVisibility(View.GONE);
            trackException(e);
                }
    }

    private void setPaypalBanner() {
        final ImageView paypalIV = findViewById(R.id.buy_credit_paypal_iv);

        try {
            if (null != paypalBanner && (paypalBanner.getString("enable").equals("1"))) {
                // Only big_image is used whatever the density, and no click action is attached.
                String paypalBannerUrl = paypalBanner.getString("big_image");

                if (null != paypalBannerUrl && !paypalBannerUrl.equals("")) {
                    paypalIV.setVisibility(View.VISIBLE);

                    ImageHelper.initImageViewFromUrl(paypalBannerUrl, paypalIV);
                } else {
                    paypalIV.setVisibility(View.GONE);
                }
            } else {
                paypalIV.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            paypalIV.setVisibility(View.GONE);
            trackException(e);
        }
    }

    // Adding dynamically layout items
    private void setPaymentLinks() {
        // Clearing first means each draw replaces earlier rows instead of adding to them.
        linearLayout.removeAllViews();

        if (null != paymentLinks) {
            for (int i = 0; i < paymentLinks.length(); i++) {
                // An entry missing label or url is skipped and reported, and the loop carries on
                // with the next entry.
                try {
                    JSONObject itemObject = paymentLinks.getJSONObject(i);
                    String nameText = itemObject.getString("label");
                    final String url = itemObject.getString("url");

                    // Inflated with attachToRoot false so the row gets the container's layout
                    // params but is attached only by the addView below.
                    View buyCreditItemRow = getLayoutInflater().inflate(R.layout.buy_credit_row, linearLayout, false);
                    final TextView textView = buyCreditItemRow.findViewById(R.id.buy_credit_text);
                    textView.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
                    // Labels may carry HTML markup; the rendered plain text is what the click
                    // later passes to WebActivity as the title.
                    textView.setText(Html.fromHtml(nameText));

                    String target = "webview";
                    if(itemObject.has("target"))
                    {
                        target = itemObject.getString("target");
                    }

                    final String finalTarget = target;
                    buyCreditItemRow.setOnClickListener(v -> WebActivity.openWebView(BuyCreditActivity.this, Uri.parse(url), textView.getText().toString(), finalTarget));

                    linearLayout.addView(buyCreditItemRow);
                } catch (JSONException e) {
                    trackException(e);
                }
            }
        }
    }

    private void setGooglePayment() {
        // No Google row at all when the device lacks in-app billing support.
        if (!Utils.hasInnAppBilling()) {
            return;
        }

        try {
            final String itemName = googlePaymentInfo.getString("title");
            final String tokenSku = googlePaymentInfo.getString("sku");
            final int canGooglePaymentArg1 = googlePaymentInfo.getInt("can_google_pay");
            final String tokenPrice = googlePaymentInfo.getString("help_text");

            // The SKU is saved before the row is built, so GooglePaymentHelper.checkInventory can
            // later find an unacknowledged purchase of it.
            App.getInstance().getPreferences().setLastGooglePaymentSku(tokenSku);

            View buyCreditItemRow = getLayoutInflater().inflate(R.layout.buy_credit_row, linearLayout, false);
            final TextView buyCreditName = buyCreditItemRow.findViewById(R.id.buy_credit_text);
            buyCreditName.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));

            final TextView googleHelpText = buyCreditItemRow.findViewById(R.id.buy_credit_text_help);
            googleHelpText.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));


            final View googleIcon = buyCreditItemRow.findViewById(R.id.buy_credit_iab_icon);
            final View googleHelpTextDivider = buyCreditItemRow.findViewById(R.id.buy_credit_text_help);

            googleIcon.setVisibility(View.VISIBLE);
            googleHelpTextDivider.setVisibility(View.VISIBLE);

            buyCreditName.setText(Html.fromHtml(itemName));
            googleHelpText.setText(Html.fromHtml(tokenPrice));
            buyCreditItemRow.setOnClickListener(view -> {
                // A can_google_pay of 0 only shows an explanation; any other number starts billing
                // setup and the purchase of this SKU.
                if (canGooglePaymentArg1 == 0) {
                        DialogUtils.showAlertDialog(BuyCreditActivity.this,
                                R.string.google_can_not_pay_title,
                                R.string.google_can_not_pay_description);
                } else {
                    googlePaymentHelper = GooglePaymentHelper.newInstanse(BuyCreditActivity.this);
                    googlePaymentHelper.initInnAppBillingAndStartPaymanet(tokenSku);
                }
            });

            linearLayout.addView(buyCreditItemRow);
        } catch (Exception e) {
            trackException(e);
        }
    }

    private void showTimeOutDialog() {
        DialogUtils.showTimeOutDialog(this, (dialog, which) -> {
            // Only the positive button refetches; the progress view was already hidden before the
            // dialog showed.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
                startGetPaymentLinks();
            }
        });
    }


    /**
     * The setters only replace the stored value; the screen changes only when the success callback
     * next draws.
     */
    public void setPaymentLinks(JSONArray paymentLinks) {
        this.paymentLinks = paymentLinks;
    }

    public void setPaymentBanner(JSONObject paymentBanner) {
        this.paymentBanner = paymentBanner;
    }

    public void setPaypalBanner(JSONObject paypalBanner) {
        this.paypalBanner = paypalBanner;
    }

    public void setGooglePaymentInfo(JSONObject googlePaymentInfo) {
        this.googlePaymentInfo = googlePaymentInfo;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the current fetch task when the screen goes away.
        if(null != getPaymentLinksTask) {
            getPaymentLinksTask.cancel();
        }
    }

    private static void trackException(Throwable e) {
        AvtGoogleAnalitics.trackException(e, CLASS_NAME);
    }
}
