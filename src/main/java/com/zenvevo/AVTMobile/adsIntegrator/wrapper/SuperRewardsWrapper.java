/*
 * Opens a server-chosen offer page in the app's web view. The first entry of the pre-show response
 * supplies the page: its type field is the URL and its moment id is the label. Rewarding is left
 * to the server for every button.
 */
package com.zenvevo.AVTMobile.adsIntegrator.wrapper;

import android.util.Log;

import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.adsIntegrator.AdsPreShowGenericResponseModel;
import com.zenvevo.AVTMobile.adsIntegrator.BaseAdsIntegrator;
import com.zenvevo.AVTMobile.adsIntegrator.WhichAdResponseData;
import com.zenvevo.mobile.classes.WebActivity;

public class SuperRewardsWrapper extends BaseAdsIntegrator {

    private static final String BUTTON_INTERSTITIAL = "blueead_interstitial";

    public SuperRewardsWrapper(BaseActivity baseActivity) {
        super(baseActivity);
    }

    @Override
    protected void adPreShowResponseCallback(AdsPreShowGenericResponseModel response, String buttonName) {
        Log.d("Bluee", "adPreShowResponseCallback");

        WhichAdResponseData[] responseData = response.getData();
        // With no entries there is nothing to open, so the no-ads dialog is shown instead.
        if(responseData == null || responseData.length == 0) {
            showDialog(getBaseActivity().getResources().getString(R.string.kiip_no_more_ads), getBaseActivity().getResources().getString(R.string.dialog_title_no_ads));
            return;
        }

        WhichAdResponseData adResponseData = responseData[0];

        // Here the type field carries a URL, whereas IronsrcWrapper reads the same field as an ad
        // kind. Only the first entry is opened.
        String url = adResponseData.getType();
        String label = adResponseData.getMomentID();

        WebActivity.openWebView(getBaseActivity(), url, label, "webview");
    }

    @Override
    protected boolean isServerToServerRewarding(String buttonName) {
        // Always true, so pages opened here never reward on the client.
        return true;
    }
}
