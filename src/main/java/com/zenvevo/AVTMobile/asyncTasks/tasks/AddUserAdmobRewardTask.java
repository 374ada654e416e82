/*
 * Sends an ad reward record for the stored account and reports the raw server response.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import org.json.JSONObject;

public class AddUserAdmobRewardTask extends AvtApiPrivateAsyncTask {
    private final int mType;
    private final int mAmount;
    private final String mSignature;
    private final String mUserAdvertId;
    private final String mLat;
    private final String mLng;

    /**
     * Takes lng before lat and passes them to the client in that same order.
     */
    public AddUserAdmobRewardTask(int type, int amount, String signature, String userAdvertId, String lng, String lat) {
        super(AvtTask.ADMOB_ADD_REWARD_TO_USER);
        mType = type;
        mAmount = amount;
        mSignature = signature;
        mUserAdvertId = userAdvertId;
        mLat = lat;
        mLng = lng;
    }

    @Override
    protected void runPrivateTask() {
        JSONObject response = null;
        int status = STAT_ERROR;
        try {
            response = APIDigestClient.getInstance().addUserAdmobReward(mType, mAmount, mSignature, mUserAdvertId, mLng, mLat);
            // Success means only that the call returned without throwing; the content of the
            // response is not inspected here.
            status = STAT_SUCCESSFUL;
        } catch (Throwable e) {
            trackException(e);
        } finally {
            // A call that threw reports STAT_ERROR with a null response; listeners must still
            // check an answered response for an error.
            onAsyncTaskFinished(response, status);
        }
    }
}
