/*
 * Adds an AdMob banner to a given layout and plays AdMob rewarded videos for Earn buttons.
 * loadBannerAd keeps one AdView per wrapper and creates a new one only when the target layout
 * changes. adPreShowResponseCallback ignores the response and button name, loads a fresh
 * RewardedAd, shows a loading dialog until it loads, then plays it. No reward is credited on the
 * device; every button is reported as rewarded server to server.
 */
package com.zenvevo.AVTMobile.adsIntegrator.wrapper;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.adsIntegrator.AdsPreShowGenericResponseModel;
import com.zenvevo.AVTMobile.adsIntegrator.BaseAdsIntegrator;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

/**
 * AdMob: the banner under the Earn list (keys from getServiceInfo "admob_config") and rewarded
 * videos, which AdMob rewards server to server.
 */
public class AdmobWrapper extends BaseAdsIntegrator {

    /**
     * The banner last created; its parent tells whether it already sits in the layout passed to
     * the next call.
     */
    private AdView adView;

    public AdmobWrapper(BaseActivity baseActivity) {
        super(baseActivity);
    }

    public void loadBannerAd(Activity activity, ViewGroup layout) {
        String key = App.getInstance().getPreferences().getAdmobKeyBanner();
        // With no banner key configured nothing is added to the layout, not even an empty view.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // The Earn list is rebuilt on every account refresh; the banner is added once per layout.
        if (adView == null || adView.getParent() != layout) {
            adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(key);
            // RelativeLayout rules place the banner at the bottom centre of the layout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.addView(adView, params);
        }
        // Runs on every call, so a reused banner fetches a new ad each time the list is rebuilt.
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void adPreShowResponseCallback(AdsPreShowGenericResponseModel response, String buttonName) {
        // A RewardedAd plays only once, so each button press builds a new one with the rewarded
        // unit id from preferences.
        final RewardedAd rewardedAd = new RewardedAd(getBaseActivity(),
                App.getInstance().getPreferences().getAdmobKeyRewarded());
        // AdMob's server-side verification reports the reward for this user.
        rewardedAd.setServerSideVerificationOptions(new ServerSideVerificationOptions.Builder().setUserId(adUserId()).build());
        showLoadingDialog();
        rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                dismissDialog();
                rewardedAd.show(getBaseActivity(), new RewardedAdCallback() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        // The credit comes from AdMob's server-side verification callback.
                    }
                });
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Any load failure, whatever its error code, ends in the no-ads dialog.
                showDialog(getBaseActivity().getResources().getString(R.string.kiip_no_more_ads),
                        getBaseActivity().getResources().getString(R.string.dialog_title_no_ads));
            }
        });
    }

    @Override
    protected boolean isServerToServerRewarding(String buttonName) {
        // True for every button name, matching the empty onUserEarnedReward above.
        return true;
    }
}
