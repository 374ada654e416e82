/*
 * Reports a first install to the server, with device data and the install referrer.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import android.util.Log;

import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;
import com.zenvevo.AVTMobile.utils.DeviceSpecificData;
import com.zenvevo.AVTMobile.utils.Utils;

import org.json.JSONObject;

public class FreshInstallTask extends AvtApiAsyncTask {
    private static final String TAG = FreshInstallTask.class.getCanonicalName();

    private final String installReferrer;
    private final DeviceSpecificData deviceSpecificData;

    public FreshInstallTask(String installReferrer) {
        super(AvtTask.FRESH_INSTALL);
        this.installReferrer = installReferrer;
        // Device data is captured when the task is built, not when it runs.
        deviceSpecificData = Utils.getDeviceSpecificData();
    }

    @Override
    protected void runTask() {
        JSONObject response = null;
        try {
            response = APIDigestClient.getInstance().freshInstall(deviceSpecificData, installReferrer);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Always reports STAT_SUCCESSFUL, even when the call threw and the response is null;
            // the error is only logged.
            onAsyncTaskFinished(response, STAT_SUCCESSFUL);
        }
    }
}
