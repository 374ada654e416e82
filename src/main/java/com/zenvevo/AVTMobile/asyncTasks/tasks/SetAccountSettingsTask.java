/*
 * Sends one boolean account setting, named by key, to the API and reports whether the response's
 * "result" field accepted it.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import org.json.JSONObject;

public class SetAccountSettingsTask extends AvtApiPrivateAsyncTask {

    private final String mKey;
    private final boolean mIsChecked;

    public SetAccountSettingsTask(String key, boolean isChecked) {
        super(AvtTask.SET_ACCOUNT_SETTINGS);
        mKey = key;
        mIsChecked = isChecked;
    }

    @Override
    protected void runPrivateTask() {
        JSONObject response = null;
        // Stays STAT_ERROR if the client call throws before the status is computed.
        int status = STAT_ERROR;
        try {
            response = APIDigestClient.getInstance().setAccountSettings(mKey, mIsChecked);
            // A response without "result", or with "result": false, is a failure.
            status = hasElement(response, "result") && response.optBoolean("result", true) ? STAT_SUCCESSFUL : STAT_ERROR;

        } catch (Throwable e) {
            trackException(e);
        } finally {
            // This always runs once, so listeners get a result even after an exception, with a
            // null response in that case.
            onAsyncTaskFinished(response, status);
        }
    }
}
