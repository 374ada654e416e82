/*
 * Asks the server to clear the cost history up to the current device time, and reports success
 * only when the response contains a result.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ClearCostOverviewTask extends AvtApiPrivateAsyncTask {

    public ClearCostOverviewTask() {
        super(AvtTask.CLEAR_COST_OVERVIEW);
    }

    @Override
    protected void runPrivateTask() {
        JSONObject response = null;
        int status = STAT_ERROR;
        try {
            // The US locale keeps the digits and layout fixed whatever the device language; the
            // time is taken in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date currentTime = new Date();
            final String timeStamp = sdf.format(currentTime);

            response = APIDigestClient.getInstance().clearCostOverviewHistory(timeStamp);
            // A null response makes hasElement throw, which lands in the catch and leaves
            // STAT_ERROR.
            status = hasElement(response, "result") ? STAT_SUCCESSFUL : STAT_ERROR;
        } catch (Throwable e) {
            trackException(e);
        } finally {
            onAsyncTaskFinished(response, status);
        }
    }
}
