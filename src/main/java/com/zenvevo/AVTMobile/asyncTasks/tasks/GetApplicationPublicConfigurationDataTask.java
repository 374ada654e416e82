/*
 * Requests the public configuration data using the app's getOpenUdid() value, stores the tracking
 * flag and the available-countries text in the preferences, and reports the response and status
 * from the finally block. It extends AvtApiAsyncTask and overrides runTask rather than
 * runPrivateTask.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.Preferences;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.eventTrackers.AppsFlyerWrapper;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import org.json.JSONObject;

public class GetApplicationPublicConfigurationDataTask extends AvtApiAsyncTask {

    public GetApplicationPublicConfigurationDataTask() {
        super(AvtTask.GET_APPLICATION_PUBLIC_CONFIGURATION_DATA);
    }

    @Override
    public void runTask() {

        Preferences prefs = App.getInstance().getPreferences();


        JSONObject jsonObject = null;
        int errorCode = STAT_ERROR;

        try {
            jsonObject = APIDigestClient.getInstance().getApplicationPublicConfigurationData(App.getInstance().getOpenUdid());

            if (hasElement(jsonObject, "result")) {
                JSONObject result = jsonObject.getJSONObject("result");

                if (hasElement(result, "appsflyerEnabled")) {
                    // The flag is saved before startTracking is called, and startTracking runs
                    // whenever the key exists, whether the value is true or false.
                    prefs.setAppsflyerEnabled(result.getBoolean("appsflyerEnabled"));

                    AppsFlyerWrapper.startTracking();
                }
                if (hasElement(result, "availableCountries")) {
                    // Stored as the raw string form of the value.
                    App.getInstance().getPreferences().setAvailableCountries(result.getString("availableCountries"));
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
