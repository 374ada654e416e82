/*
 * Fragment base that implements the task status callbacks and AVTConstants with empty bodies, so
 * subclasses override only what they need; nothing here registers it with a task manager.
 */
package com.zenvevo.AVTMobile.activities;

import androidx.fragment.app.Fragment;

import com.zenvevo.AVTMobile.asyncTasks.AsyncTaskStatusListener;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.utils.AVTConstants;

import org.json.JSONObject;

public class BaseFragment extends Fragment implements AsyncTaskStatusListener, AVTConstants {
    @Override
    public void onAsyncTaskFinished(AvtTask taskName, JSONObject response, int status) {

    }

    @Override
    public void onSessionExpired(AvtTask taskName, String message) {

    }
}
