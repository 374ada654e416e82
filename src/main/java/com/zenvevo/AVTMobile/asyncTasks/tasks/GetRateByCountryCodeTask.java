/*
 * Requests the rate for one country code and passes the response on unchanged. The status is
 * success only when the response contains "result", and any throw is tracked and reported as
 * STAT_ERROR.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import org.json.JSONObject;

public class GetRateByCountryCodeTask extends AvtApiPrivateAsyncTask {

    private final String contryCode;

    public GetRateByCountryCodeTask(String contryCode) {
        super(AvtTask.GET_RATE_BY_COUNTRY_CODE);
        this.contryCode = contryCode;
    }

    @Override
    protected void runPrivateTask() {
        JSONObject jsonObject = null;
        int errorCode = STAT_ERROR;
        try {
            // The code is sent exactly as passed to the constructor, with no trimming or
            // formatting.
            jsonObject = APIDigestClient.getInstance().getRateByCountryCode(contryCode);

            errorCode = hasElement(jsonObject, "result") ? STAT_SUCCESSFUL : STAT_ERROR;

        } catch (Throwable throwable) {
            trackException(throwable);
        } finally {
            onAsyncTaskFinished(jsonObject, errorCode);
        }
    }
}
