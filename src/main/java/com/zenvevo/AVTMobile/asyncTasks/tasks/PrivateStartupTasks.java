/*
 * Runs three account sub-tasks (service info, account info, account settings) in parallel on the
 * app's executor and reports one combined result once they have all reported back. The instance
 * registers itself as the status listener of each sub-task. An atomic counter starting at three is
 * decremented for each non-timeout finish, and the call that brings it to zero fires this task's
 * own two-argument finish callback. That result is STAT_ERROR if any sub-task reported an error,
 * otherwise STAT_SUCCESSFUL. A static flag lets a caller cancel just the next run.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.asyncTasks.AsyncTaskStatusListener;
import com.zenvevo.AVTMobile.asyncTasks.AvtAsyncTask;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class PrivateStartupTasks extends AvtApiPrivateAsyncTask implements AsyncTaskStatusListener {

    /**
     * Starts at 3 to match the three sub-tasks submitted in runPrivateTask, so adding or removing
     * a sub-task means changing this value too.
     */
    private final AtomicInteger mRunningCount = new AtomicInteger(3);

    /**
     * Combined result: it starts as successful, and onAsyncTaskFinished only ever moves it to
     * STAT_ERROR, never back.
     */
    private int mStatus = STAT_SUCCESSFUL;

    /**
     * Volatile so a flag set on one thread is seen by whichever thread later runs the task.
     */
    private static volatile boolean skipNextRun;

    public static void setSkipNextRun() {
        skipNextRun = true;
    }

    public static void resetSkipNextRun() {
        skipNextRun = false;
    }

    public PrivateStartupTasks() {
        super(AvtTask.PRIVATE_STARTUP_TASKS);
    }

    @Override
    public void runPrivateTask() {
        // The skip applies to one run only: the flag is cleared here, and this run reports
        // STAT_CANCELED without starting any sub-task.
        if (skipNextRun) {
            logDebug("Need to skip this time.");
            skipNextRun = false;

            onAsyncTaskFinished(null, STAT_CANCELED);
            return;
        }

        final AvtAsyncTask serviceInfoTask = new GetServiceInfoTask();
        serviceInfoTask.setAsyncTaskStatusListener(this);

        final AvtAsyncTask accountInfoTask = new GetAccountInfoTask(App.getInstance());
        accountInfoTask.setAsyncTaskStatusListener(this);

        final AvtAsyncTask accountSettingsTask = new GetAccountSettingsTask();
        accountSettingsTask.setAsyncTaskStatusListener(this);

        App.getInstance().submitRunnableTask(serviceInfoTask);
        App.getInstance().submitRunnableTask(accountInfoTask);
        App.getInstance().submitRunnableTask(accountSettingsTask);
    }

    @Override
    public void cancel() {
        //empty 
    }

    @Override
    public void onAsyncTaskFinished(AvtTask taskName, JSONObject response, int status) {
        // Timed out sub-tasks are not counted.
        if (status == STAT_TIMEOUT) {
            return;
        }
        if (status == STAT_ERROR) {
            mStatus = STAT_ERROR; // failed if at least one failed
        }
        // The sub-tasks may finish on different threads, so the decrement must be atomic. For
        // example, counts of 3→2→1→0 mean only the third reporting call sees zero and reports.
        if (mRunningCount.decrementAndGet() == 0) {
            // Calls the inherited two-argument overload, which reports the combined status under
            // this task's own name with no response body.
            onAsyncTaskFinished(null, mStatus);
        }
    }

    @Override
    public void onSessionExpired(AvtTask taskName, String message) {
        // Forwards a session expiry from any sub-task to this task's own handling, dropping the
        // sub-task's name.
        onSessionExpired(message);
    }
}
