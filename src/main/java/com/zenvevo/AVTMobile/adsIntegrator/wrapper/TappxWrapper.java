/*
 * Loads and shows a Tappx interstitial for each pre-show response, and rewards the user on the
 * client when the shown ad is clicked. One interstitial object is created in the constructor and
 * reused. Each response installs a new listener that captures that response's event name, then
 * starts a load. disableRewarding is cleared when an ad loads and set after a rewarded click, so
 * each loaded ad gives at most one reward.
 */
package com.zenvevo.AVTMobile.adsIntegrator.wrapper;

import android.util.Log;

import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.adsIntegrator.AdsPreShowGenericResponseModel;
import com.zenvevo.AVTMobile.adsIntegrator.BaseAdsIntegrator;
import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxInterstitial;
import com.tappx.sdk.android.TappxInterstitialListener;

public class TappxWrapper extends BaseAdsIntegrator {

    /**
     * Starts true, so clicks before the first load earn nothing.
     */
    private boolean disableRewarding = true;
    private final TappxInterstitial tappxInterstitial;

    public TappxWrapper(BaseActivity baseActivity) {
        super(baseActivity);
        // Created once and kept for the wrapper's lifetime; destroy releases it.
        tappxInterstitial = new TappxInterstitial(baseActivity, "YOUR_TAPPX_APP_KEY");
        tappxInterstitial.setAutoShowWhenReady(true);
    }

    @Override
    protected void adPreShowResponseCallback(AdsPreShowGenericResponseModel response, final String event) {
        // The listener is replaced on every call, so rewards use the event name of the latest
        // response.
        tappxInterstitial.setListener(new TappxInterstitialListener() {

            public void onInterstitialLoaded(TappxInterstitial tappxInterstitial) {

                disableRewarding = false;

                tappxInterstitial.show();

                Log.v("Tappx", "Tappx: onInterstitialLoaded");
            }

            public void onInterstitialLoadFailed(TappxInterstitial tappxInterstitial, TappxAdError error) {
                showDialog(getBaseActivity().getResources().getString(R.string.kiip_no_more_ads), getBaseActivity().getResources().getString(R.string.dialog_title_no_ads));
                Log.v("Tappx", "Tappx: onInterstitialLoadFailed");
            }

            public void onInterstitialShown(TappxInterstitial tappxInterstitial) {
                Log.v("Tappx", "Tappx: onInterstitialShown");
            }

            public void onInterstitialClicked(TappxInterstitial tappxInterstitial) {
                if(disableRewarding) {
                    return;
                }

                disableRewarding = true;
                // Disarmed before rewarding, so repeat clicks on the same ad are ignored. The
                // amount "0.01" is sent under the captured event.
                rewardUser("0.01", event);
                Log.v("Tappx", "Tappx: onInterstitialClicked");
            }

            public void onInterstitialDismissed(TappxInterstitial tappxInterstitial) {
                Log.v("Tappx", "Tappx: onInterstitialDismissed");
            }
        });

        // The load runs asynchronously, and the listener above finishes the flow.
        tappxInterstitial.loadAd();
    }

    @Override
    public void destroy() {
        // The base class cleans up first, and then the interstitial is released.
        super.destroy();
        if(tappxInterstitial != null) {
            tappxInterstitial.destroy();
        }
    }

    @Override
    protected String getProviderHash() {
        return "9jh65fre645a68a21c6eabc5a590faen";
    }

    @Override
    protected boolean isServerToServerRewarding(String event) {
        // Rewards come only from onInterstitialClicked, on the client.
        return false;
    }
}
