/*
 * Base for background jobs that report at most one outcome to a listener on the UI thread.
 * Building a task posts a timeout callback to the UI handler. Whichever comes first of the
 * subclass's own finish, a cancel, or that timeout is handed to the listener, which is then
 * cleared, so later outcomes only log a warning. Responses whose error code is 403 go to the
 * session-expired callback instead of the normal finish. Subclasses implement run and report
 * through onAsyncTaskFinished.
 */
package com.zenvevo.AVTMobile.asyncTasks;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;

import org.json.JSONObject;

public abstract class AvtAsyncTask implements Runnable {
    /**
     * Status codes passed to listeners. AvtApiAsyncTask sends STAT_OFFLINE without running the
     * request, and the timeout tracker sends STAT_TIMEOUT.
     */
    public static final int STAT_SUCCESSFUL = 0;
    public static final int STAT_ERROR = 1;
    public static final int STAT_CANCELED = 2;
    public static final int STAT_TIMEOUT = 3;
    public static final int STAT_OFFLINE = 4;

    private final AvtTask taskEnum;
    private AsyncTaskStatusListener mListener;
    private Runnable timeOutTracker;

    protected AvtAsyncTask(AvtTask name) {
        this.taskEnum = name;
        logDebug("AvtAsyncTask is created.");
        // The timeout starts in the constructor, not in run, so time spent queued in the executor
        // counts against it.
        startTimeOutTracker();
    }

    public void cancel() {
        logDebug("AvtAsyncTask is canceled.");
        stopTimeOutTracker();
        // Goes through onAsyncTaskFinished with a null response, so the listener sees
        // STAT_CANCELED; nothing here stops a run already in progress.
        App.getInstance().runTaskOnUiThread(() -> onAsyncTaskFinished(null, STAT_CANCELED));
    }

    //region StatusListener management
    public void setAsyncTaskStatusListener(AsyncTaskStatusListener listener) {
        mListener = listener;
    }

    private void removeStatusListener() {
        mListener = null;
    }
    //endregion

    protected void onAsyncTaskFinished(final JSONObject response, final int status) {
        logDebug("onAsyncTaskFinished. Status -> " + status);
        // isSessionExpired has already posted onSessionExpired for a 403, so returning skips the
        // normal finish callback.
        if (response != null && response.has("error") && isSessionExpired(response)) {
            return;
        }
        App.getInstance().runTaskOnUiThread(() -> {
            stopTimeOutTracker();
            if (mListener != null) {
                mListener.onAsyncTaskFinished(taskEnum, response, status);
                // Clearing the listener after the first delivery sends any later finish, such as a
                // real result arriving after a timeout, into the warning branch.
                removeStatusListener();
            } else {
                logWarning("AsyncTaskStatusListener is not set! Callbacks from this task will not be received");
            }
        });
    }

    protected void onSessionExpired(final String message) {
        App.getInstance().runTaskOnUiThread(() -> {
            logDebug("onSessionExpired");
            if (mListener != null) {
                mListener.onSessionExpired(taskEnum, message);
                removeStatusListener();
            } else {
                logWarning("AsyncTaskStatusListener is not set! Callbacks from this task will not be received");
            }
        });
    }

    private boolean isSessionExpired(JSONObject response) {
        try {
            // A missing code or data field, or a non-integer code, throws. The exception is
            // tracked and false is returned, so the normal finish path runs.
            if (response.getJSONObject("error").getInt("code") == 403) {
                onSessionExpired(response.getJSONObject("error").getString("data"));
                return true;
            }
        } catch (Exception e) {
            trackException(e);
        }
        return false;
    }

    private void startTimeOutTracker() {
        logDebug("startTimeOutTracker");
        // Kept in a field so that stopTimeOutTracker removes the same Runnable instance from the
        // handler.
        timeOutTracker = () -> onAsyncTaskFinished(null, STAT_TIMEOUT);
        int timeOutMilis = taskEnum.getTimeOutMilis();
        // A timeout of zero or less from AvtTask disables the timeout entirely.
        if (timeOutMilis > 0) {
            App.getInstance().getUiHandler().postDelayed(timeOutTracker, timeOutMilis);
        }
    }

    private void stopTimeOutTracker() {
        logDebug("stopTimeOutTracker");
        App.getInstance().getUiHandler().removeCallbacks(timeOutTracker);
    }

    protected void trackException(Throwable e) {
        AvtGoogleAnalitics.trackException(e, taskEnum.toString());
    }

    /**
     * Returns false for a missing key. A null object throws instead, and the task subclasses catch
     * that as an error.
     */
    protected boolean hasElement(JSONObject obj, String key) {
        if (obj.has(key)) {
            return true;
        } else {
            logWarning(key + " is missing");
            return false;
        }
    }

    private void logWarning(String s) {
    }

    protected void logDebug(String s) {
    }

}
