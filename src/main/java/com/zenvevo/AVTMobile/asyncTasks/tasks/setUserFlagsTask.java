/*
 * Sends one named user flag with a string value to the API.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import org.json.JSONObject;

public class setUserFlagsTask extends AvtApiAsyncTask {

    private final String mSetting;
    private final String mValue;

    public setUserFlagsTask(String setting, String value) {
        super(AvtTask.SET_USER_FLAGS);
        mSetting = setting;
        mValue = value;
    }

    @Override
    protected void runTask() {
        JSONObject response = null;
        try {
            response = APIDigestClient.getInstance().setUserFlags(mSetting, mValue);
        } catch (Throwable e) {
            trackException(e);
        } finally {
            // STAT_SUCCESSFUL is reported even when the call threw and the response is null, so
            // listeners can only tell outcomes apart by the response.
            onAsyncTaskFinished(response, STAT_SUCCESSFUL);
        }
    }
}
