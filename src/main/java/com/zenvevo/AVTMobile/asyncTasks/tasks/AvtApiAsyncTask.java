/*
 * Adds a connectivity gate: offline runs finish at once with STAT_OFFLINE and a null response, and
 * only online runs reach the subclass's runTask.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.asyncTasks.AvtAsyncTask;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;

public abstract class AvtApiAsyncTask extends AvtAsyncTask {

    AvtApiAsyncTask(AvtTask name) {
        super(name);
    }

    @Override
    public void run() {
        if (!App.getInstance().isOnline()) {
            onAsyncTaskFinished(null, STAT_OFFLINE);
        } else {
            runTask();
        }
    }

    protected abstract void runTask();
}
