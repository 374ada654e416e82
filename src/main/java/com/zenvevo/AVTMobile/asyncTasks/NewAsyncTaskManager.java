/*
 * Singleton hub that starts tasks and fans their results out to every registered listener.
 * runAsyncTask makes the manager the task's sole listener before handing the task to the App
 * executor. Callbacks therefore arrive here on the UI thread and are forwarded in registration
 * order.
 */
package com.zenvevo.AVTMobile.asyncTasks;

import com.zenvevo.AVTMobile.App;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class NewAsyncTaskManager implements AsyncTaskStatusListener {
    private static final String TAG = "AsyncTaskManager";
    private static volatile NewAsyncTaskManager instance;

    public static NewAsyncTaskManager getInstance() {
        if (instance == null) {
            instance = new NewAsyncTaskManager();
        }
        return instance;
    }

    private NewAsyncTaskManager() {
    }

    /**
     * Copy-on-write iteration lets a listener add or remove itself during dispatch without a
     * ConcurrentModificationException; each loop walks the snapshot taken when it began.
     */
    private final CopyOnWriteArrayList<AsyncTaskStatusListener> mListeners = new CopyOnWriteArrayList<>();

    public void addAsyncTaskStatusListener(AsyncTaskStatusListener listener) {
        // Registering the same listener twice has no effect, so it is never notified twice for one
        // event.
        mListeners.addIfAbsent(listener);
    }

    public void removeAsyncTaskStatusListener(AsyncTaskStatusListener listener) {
        mListeners.remove(listener);
    }

    public void runAsyncTask(AvtAsyncTask task) {
        // This must come before submission; otherwise the task could finish before a listener is
        // set, and its result would only log a warning.
        task.setAsyncTaskStatusListener(this);
        App.getInstance().submitRunnableTask(task);
    }

    @Override
    public void onAsyncTaskFinished(AvtTask asyncTaskName, JSONObject response, int status) {
        for (AsyncTaskStatusListener mObserver : mListeners) {
            if (mObserver != null) {
                mObserver.onAsyncTaskFinished(asyncTaskName, response, status);
            }
        }
    }

    @Override
    public void onSessionExpired(AvtTask asyncTaskName, String message) {
        for (AsyncTaskStatusListener mObserver : mListeners) {
            if (mObserver != null) {
                mObserver.onSessionExpired(asyncTaskName, message);
            }
        }
    }
}
