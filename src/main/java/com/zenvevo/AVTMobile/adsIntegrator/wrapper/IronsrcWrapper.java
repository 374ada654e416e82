/*
 * Connects the app's ad flow to the IronSource mediation SDK for rewarded video, offerwall and
 * interstitial ads. The constructor registers this object as both the rewarded-video listener and
 * the interstitial listener before it initializes the SDK, so SDK events arrive at the callback
 * methods below. Once a pre-show response is delivered, adPreShowResponseCallback takes the ad
 * kind from the first response entry. It either shows that ad at once or, for interstitials,
 * starts a load whose ready callback shows it. The disableRewarding flag links
 * onInterstitialAdReady and onInterstitialAdClicked, so each ready interstitial gives at most one
 * client-side reward.
 */
package com.zenvevo.AVTMobile.adsIntegrator.wrapper;

import android.util.Log;

import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.adsIntegrator.AdsPreShowGenericResponseModel;
import com.zenvevo.AVTMobile.adsIntegrator.BaseAdsIntegrator;
import com.zenvevo.AVTMobile.adsIntegrator.WhichAdResponseData;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronsrcWrapper extends BaseAdsIntegrator implements RewardedVideoListener, InterstitialListener {

    /**
     * Passed to IronSource.init as the application key.
     */
    private static final String APP_KEY = "YOUR_IRONSOURCE_APP_KEY";
    /**
     * Button name used as the event for client-side interstitial rewards, and checked by
     * isServerToServerRewarding.
     */
    private static final String BUTTON_INTERSTITIAL = "iron_interstitial";

    /**
     * Starts true, so clicks before any interstitial is ready earn nothing. onInterstitialAdReady
     * clears it, and the first rewarded click sets it again.
     */
    private boolean disableRewarding = true;

    public IronsrcWrapper(BaseActivity baseActivity) {
        super(baseActivity);

        // The user id and both listeners are set before init, so callbacks raised during or soon
        // after initialization reach this object.
        IronSource.setUserId(adUserId());

        IronSource.setRewardedVideoListener(this);
        IronSource.setInterstitialListener(this);

        // Initializes the three ad units that adPreShowResponseCallback may show.
        IronSource.init(getBaseActivity(), APP_KEY,
                IronSource.AD_UNIT.REWARDED_VIDEO,
                IronSource.AD_UNIT.OFFERWALL,
                IronSource.AD_UNIT.INTERSTITIAL
        );


        // Asks the SDK to check its integration against this activity.
        IntegrationHelper.validateIntegration(getBaseActivity());
    }

    @Override
    public void onResume() {
        // Forwards the lifecycle to the SDK, using the same activity that was passed to init.
        IronSource.onResume(getBaseActivity());
    }

    @Override
    public void onPause() {
        IronSource.onPause(getBaseActivity());
    }

    @Override
    protected boolean isServerToServerRewarding(String buttonName) {
        // Only the interstitial button is rewarded on the client, in onInterstitialAdClicked.
        // Every other button name, null included, gives true here and is treated as
        // server-to-server.
        return !BUTTON_INTERSTITIAL.equals(buttonName);
    }

    @Override
    protected void adPreShowResponseCallback(AdsPreShowGenericResponseModel response, String buttonName) {
        Log.d("Iron", "adPreShowResponseCallback");

        // A missing or empty data array means no ad was offered, so the no-ads dialog is shown and
        // nothing is loaded.
        WhichAdResponseData[] responseData = response.getData();
        if(responseData == null || responseData.length == 0) {
            showDialog(getBaseActivity().getResources().getString(R.string.kiip_no_more_ads), getBaseActivity().getResources().getString(R.string.dialog_title_no_ads));
            return;
        }

        // Only the first entry is used, and any further entries are ignored.
        WhichAdResponseData adResponseData = responseData[0];
        String adType = adResponseData.getType();

        // Rewarded and offerwall ads are shown only if the SDK already reports them available.
        // Otherwise control falls through to the no-ads dialog at the end, as it does for an
        // unknown type.
        if("rewarded".equals(adType)) {
            if (IronSource.isRewardedVideoAvailable()) {
                IronSource.showRewardedVideo();
                return;
            }
        }else if("offerwall".equals(adType)) {
            if (IronSource.isOfferwallAvailable()) {
                // Clears the offerwall listener, so offerwall events are not handled by this
                // class.
                IronSource.setOfferwallListener(null);
                IronSource.showOfferwall();
                return;
            }
        }else if ("interstitial".equals(adType)) {
            // No availability check is made for interstitials. The load runs asynchronously, and
            // onInterstitialAdReady or onInterstitialAdLoadFailed finishes the flow.
            IronSource.loadInterstitial();
            return;
        }

        showDialog(getBaseActivity().getResources().getString(R.string.kiip_no_more_ads), getBaseActivity().getResources().getString(R.string.dialog_title_no_ads));
    }

    @Override
    public void onInterstitialAdReady() {
        // Arms one client-side reward for this interstitial before showing it.
        disableRewarding = false;
        IronSource.showInterstitial();
        Log.d("Iron", "onInterstitialAdReady");
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        // A failed load shows the same no-ads dialog as an empty pre-show response.
        showDialog(getBaseActivity().getResources().getString(R.string.kiip_no_more_ads), getBaseActivity().getResources().getString(R.string.dialog_title_no_ads));
        Log.d("Iron", "onInterstitialAdLoadFailed");
    }

    @Override
    public void onInterstitialAdOpened() {
        Log.d("Iron", "onInterstitialAdOpened");
    }

    @Override
    public void onInterstitialAdClosed() {
        Log.d("Iron", "onInterstitialAdClosed");
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        Log.d("Iron", "onInterstitialAdShowSucceeded");
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        Log.d("Iron", "onInterstitialAdShowFailed");
    }

    @Override
    public void onInterstitialAdClicked() {
        // Ignores clicks made before a ready callback, and any click after the first rewarded one.
        if(disableRewarding) {
            return;
        }

        // Disarmed before rewarding, so a second click on the same interstitial cannot reward
        // twice. The amount sent is "0".
        disableRewarding = true;
        super.rewardUser("0", BUTTON_INTERSTITIAL);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d("Iron", "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d("Iron", "onRewardedVideoAdClosed");
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean b) {
        Log.d("Iron", "onRewardedVideoAvailabilityChanged: " + b);
    }

    @Override
    public void onRewardedVideoAdStarted() {
        Log.d("Iron", "onRewardedVideoAdStarted");
    }

    @Override
    public void onRewardedVideoAdEnded() {
        Log.d("Iron", "onRewardedVideoAdEnded");
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        Log.d("Iron", "onRewardedVideoAdRewarded");
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        // Only a show failure is reported to the user. onRewardedVideoAdRewarded just logs,
        // because rewarded-video buttons count as server-to-server.
        showDialog(getBaseActivity().getResources().getString(R.string.kiip_no_more_ads), getBaseActivity().getResources().getString(R.string.dialog_title_no_ads));
        Log.d("Iron", "onRewardedVideoAdShowFailed");
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        Log.d("Iron", "onRewardedVideoAdClicked");
    }

    @Override
    protected String getProviderHash() {
        return "p12c5fre647ht8a21c6eajh74d8ijngf";
    }
}
