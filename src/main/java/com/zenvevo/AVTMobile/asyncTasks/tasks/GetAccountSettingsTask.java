/*
 * Fetches account settings and, when the response has a "result", stores its "hide_caller_id" flag
 * in the preferences. Success depends only on "result" being present, not on the flag, and the raw
 * response and status always go to onAsyncTaskFinished.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.Preferences;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import org.json.JSONObject;

public class GetAccountSettingsTask extends AvtApiPrivateAsyncTask {

    public GetAccountSettingsTask() {
        super(AvtTask.GET_ACCOUNT_SETTINGS);
    }

    @Override
    public void runPrivateTask() {
        JSONObject jsonObject = null;
        int errorCode = STAT_ERROR;
        try {
            jsonObject = APIDigestClient.getInstance().getAccountSettings();
            if (hasElement(jsonObject, "result")) {
                JSONObject result = jsonObject.getJSONObject("result");
                Preferences preferences = App.getInstance().getPreferences();

                if (hasElement(result, "hide_caller_id")) {
                    // getBoolean throws for a value that is neither a boolean nor the text "true"
                    // or "false", which leaves the status at STAT_ERROR.
                    preferences.setCallerIdStatus(result.getBoolean("hide_caller_id"));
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
