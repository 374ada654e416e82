/*
 * Callback contract through which a finished task reports its result, its status code, or an
 * expired session.
 */
package com.zenvevo.AVTMobile.asyncTasks;

import org.json.JSONObject;

public interface AsyncTaskStatusListener {
    public void onAsyncTaskFinished(AvtTask asyncTaskName, JSONObject response, int status);
    void onSessionExpired(AvtTask asyncTaskName, String message);
}
