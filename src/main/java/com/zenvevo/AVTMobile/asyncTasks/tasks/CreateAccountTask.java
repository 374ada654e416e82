/*
 * Registers or logs in a phone number with a PIN and device ids, and on success saves the
 * credentials that AvtApiPrivateAsyncTask later requires. It extends the public task base because
 * no credentials exist before it runs.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import android.util.Log;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.eventTrackers.AppsFlyerWrapper;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountTask extends AvtApiAsyncTask {
    private static final String TAG = CreateAccountTask.class.getCanonicalName();

    private final String mUserAdvertisingId;
    private final String mPhoneNumber;
    private final String mPin;

    public CreateAccountTask(String phoneNumber, String pin, String userAdvertisingId) {
        super(AvtTask.CREATE_ACCOUNT);
        mUserAdvertisingId = userAdvertisingId;
        mPhoneNumber = phoneNumber;
        mPin = pin;
    }

    @Override
    protected void runTask() {
        JSONObject response = null;
        int status = STAT_ERROR;
        try {
            response = APIDigestClient.getInstance().createAccount(mPhoneNumber, mPin, App.getInstance().getOpenUdid(), mUserAdvertisingId);
            if (hasElement(response, "result")) {
                JSONObject result = response.getJSONObject("result");

                // Nested so that a malformed new-user flag only logs and does not fail the account
                // creation.
                try {
                    boolean isNewUser = result.has("new_user_with_new_device")
                            && result.getBoolean("new_user_with_new_device");

                    if (isNewUser) {
                        // A missing id is reported as 0.
                        int id = result.has("user_porta_id") ? result.getInt("user_porta_id") : 0;
                        AppsFlyerWrapper.userRegistered(id);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                // Success requires the server to return a phone number. That returned value, not
                // the number passed in, is saved together with the PIN.
                if (result.has("phoneNumber")) {
                    App.getInstance().getPreferences().setPhoneNumber(result.getString("phoneNumber"));
                    App.getInstance().getPreferences().setPinCode(mPin);
                    status = STAT_SUCCESSFUL;
                }
            }
        } catch (Throwable e) {
            trackException(e);
        } finally {
            onAsyncTaskFinished(response, status);
        }
    }
}
