/*
 * Asks for the PIN verification types for a phone number and reports the raw response; success
 * means only that it contains "result".
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import org.json.JSONObject;

public class GetPinVerificationTypesTask extends AvtApiAsyncTask {

    /**
     * Kept exactly as given; plus signs are stripped only when the request is sent.
     */
    private final String mPhoneNumber;

    public GetPinVerificationTypesTask(String phoneNumber) {
        super(AvtTask.GET_PIN_VERIFICATION_TYPES);
        this.mPhoneNumber = phoneNumber;
    }

    @Override
    protected void runTask() {
        JSONObject jsonObject = null;
        int errorCode = STAT_ERROR;

        try {
            // replace removes every "+", so "+1555" is sent as "1555".
            jsonObject = APIDigestClient.getInstance().getPinVerificationTypes(mPhoneNumber.replace("+", ""));

            errorCode = hasElement(jsonObject, "result") ? STAT_SUCCESSFUL : STAT_ERROR;
        } catch (Throwable throwable) {
            trackException(throwable);
        } finally {
            onAsyncTaskFinished(jsonObject, errorCode);
        }
    }
}
