/*
 * Gates account-bound requests on stored credentials. runPrivateTask runs only when both a phone
 * number and a PIN are saved in preferences, which CreateAccountTask sets; otherwise the task
 * finishes with STAT_CANCELED and a null response.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;

public abstract class AvtApiPrivateAsyncTask extends AvtApiAsyncTask {
    AvtApiPrivateAsyncTask(AvtTask name) {
        super(name);
    }

    @Override
    protected void runTask() {
        if (App.getInstance().getPreferences().getPhoneNumber() != null && App.getInstance().getPreferences().getPinCode() != null) {
            runPrivateTask();
        } else {
            onAsyncTaskFinished(null, STAT_CANCELED);
        }
    }

    protected abstract void runPrivateTask();
}
