/*
 * Sends a list of phone numbers for a rates lookup and passes the response on unchanged, marking
 * success only when it contains "result".
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import java.util.ArrayList;

import org.json.JSONObject;

public class GetRatesByPhoneNumbersTask extends AvtApiPrivateAsyncTask {
    private final ArrayList<String> mNumbers;

    public GetRatesByPhoneNumbersTask(ArrayList<String> numbers) {
        super(AvtTask.GET_RATES_BY_PHONE_NUMBERS);
        this.mNumbers = numbers;
    }

    @Override
    protected void runPrivateTask() {
        JSONObject jsonObject = null;
        int errorCode = STAT_ERROR;
        try {
            // The list is passed as given, without the "+" stripping done for the single number in
            // the PIN verification request.
            jsonObject = APIDigestClient.getInstance().getRatesByPhoneNumbers(mNumbers);
            errorCode = hasElement(jsonObject, "result") ? STAT_SUCCESSFUL : STAT_ERROR;

        } catch (Throwable throwable) {
            trackException(throwable);
        } finally {
            onAsyncTaskFinished(jsonObject, errorCode);
        }
    }
}
