/*
 * Asks the API client to send a PIN to a phone number and reports success only when the response
 * has a true "result" field.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import org.json.JSONObject;

public class SendPinTask extends AvtApiAsyncTask {

    private final String mPhoneNumber;
    /**
     * Passed to the client to mark the request as a repeat send.
     */
    private final boolean mResend;
    private final String mSendType;

    public SendPinTask(String phoneNumber, String sendType, boolean isResend) {
        super(AvtTask.SEND_PIN);
        mPhoneNumber = phoneNumber;
        mSendType = sendType;
        mResend = isResend;
    }

    @Override
    protected void runTask() {
        JSONObject response = null;
        // Defaults to failure so an exception or a missing or false "result" all report STAT_ERROR.
        int status = STAT_ERROR;
        try {
            response = APIDigestClient.getInstance()
                    .sendPin(mPhoneNumber.replace("+", ""), mSendType, App.getInstance().getOpenUdid(), mResend);
            if (hasElement(response, "result") && response.getBoolean("result")) {
                status = STAT_SUCCESSFUL;
            }
        } catch (Throwable e) {
            trackException(e);
        } finally {
            // The finally block makes sure exactly one finish callback is made, with a null
            // response if the call threw.
            onAsyncTaskFinished(response, status);
        }
    }
}
