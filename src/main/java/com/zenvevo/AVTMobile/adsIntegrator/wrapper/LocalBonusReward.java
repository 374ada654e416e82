/*
 * Grants a local bonus without showing any ad. The server's pre-show message is displayed and the
 * user is rewarded on the client at once. rewardCallback starts a background GetAccountInfoTask so
 * account data is fetched again.
 */
package com.zenvevo.AVTMobile.adsIntegrator.wrapper;

import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.adsIntegrator.AdsPreShowGenericResponseModel;
import com.zenvevo.AVTMobile.adsIntegrator.BaseAdsIntegrator;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetAccountInfoTask;

public class LocalBonusReward extends BaseAdsIntegrator {

    public LocalBonusReward(BaseActivity baseActivity) {
        super(baseActivity);
    }

    @Override
    public void rewardCallback() {
        NewAsyncTaskManager.getInstance().runAsyncTask(new GetAccountInfoTask(getBaseActivity()));
    }

    @Override
    protected void adPreShowResponseCallback(AdsPreShowGenericResponseModel response, String event) {
        // The dialog text and title come straight from the response. The amount "1" is sent under
        // the given event, and isServerToServerRewarding returns false for every event.
        showDialog(response.getMessage(), response.getMessageTitle());
		rewardUser("1", event);
    }

    @Override
    protected String getProviderHash() {
        return "12cc8cce645a68a257ae8175a590f09b";
    }

    @Override
    protected boolean isServerToServerRewarding(String event) {
        return false;
    }
}
