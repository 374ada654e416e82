/*
 * Fetches payment links and pushes each optional part of the "result" object (link array, payment
 * banner, PayPal banner, Google payment info) into the BuyCreditActivity given to the constructor.
 * A key absent from the response leaves its setter uncalled, and a "result" holding none of them
 * still counts as success.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.account.payments.BuyCreditActivity;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import org.json.JSONObject;

public class GetPaymentLinksTask extends AvtApiPrivateAsyncTask {

    /**
     * Held for the task's lifetime; every setter below is called on this same activity instance.
     */
    private final BuyCreditActivity buyCreditActivity;

    public GetPaymentLinksTask(BuyCreditActivity buyCreditActivity) {
        super(AvtTask.GET_PAYMENT_LINKS);
        this.buyCreditActivity = buyCreditActivity;
    }

    @Override
    protected void runPrivateTask() {
        JSONObject jsonObject = null;
        int errorCode = STAT_ERROR;

        try {
            jsonObject = APIDigestClient.getInstance().getPaymentLinks();

            if (hasElement(jsonObject, "result")) {
                JSONObject result = jsonObject.getJSONObject("result");

                if (hasElement(result, "payment_links")) {
                    // getJSONArray throws if the value is not an array, which skips the remaining
                    // setters and leaves STAT_ERROR.
                    buyCreditActivity.setPaymentLinks(result.getJSONArray("payment_links"));
                }

                if (hasElement(result, "payment_banner")) {
                    buyCreditActivity.setPaymentBanner(result.getJSONObject("payment_banner"));
                }

                if (hasElement(result, "paypal_banner_info")) {
                    buyCreditActivity.setPaypalBanner(result.getJSONObject("paypal_banner_info"));
                }
                if ( hasElement(result, "google_payment_info")) {
                    buyCreditActivity.setGooglePaymentInfo(result.getJSONObject("google_payment_info"));
                }

                errorCode = STAT_SUCCESSFUL;
            }
        } catch (Throwable throwable) {
            trackException(throwable);
        } finally {
            onAsyncTaskFinished(jsonObject, errorCode);
        }
    }
}
