/*
 * Holds a Play Billing response code with its message, taken either from a BillingResult or from
 * the caller.
 */
package com.zenvevo.AVTMobile.billing.util;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

/**
 * The outcome of one billing operation: a Play Billing response code and its message.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    /**
     * Package-private, so only the billing helpers build results from library answers.
     */
    IabResult(BillingResult billingResult) {
        this(billingResult.getResponseCode(), billingResult.getDebugMessage());
    }

    /**
     * Only OK counts as success; USER_CANCELED or ITEM_ALREADY_OWNED are failures.
     */
    public boolean isSuccess() {
        return mResponse == BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mResponse + " " + mMessage;
    }
}
