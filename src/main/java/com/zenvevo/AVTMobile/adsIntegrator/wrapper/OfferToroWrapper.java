/*
 * Opens the OfferToro offer wall for the current user. The constructor configures the SDK with the
 * app id, secret key and ad user id, creates it on the activity, and installs a listener. That
 * listener only records whether initialization succeeded. shouldShow returns that flag, so the
 * provider reports it should not be shown until the init-success callback arrives. Credits are not
 * handled in the app, because every event counts as server-to-server.
 */
package com.zenvevo.AVTMobile.adsIntegrator.wrapper;


import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.adsIntegrator.AdsPreShowGenericResponseModel;
import com.zenvevo.AVTMobile.adsIntegrator.BaseAdsIntegrator;
import com.offertoro.sdk.OTOfferWallSettings;
import com.offertoro.sdk.interfaces.OfferWallListener;
import com.offertoro.sdk.sdk.OffersInit;

public class OfferToroWrapper extends BaseAdsIntegrator {

    private static final String APP_ID = "YOUR_OFFERTORO_APP_ID";
    private static final String SECRET_KEY = "YOUR_OFFERTORO_SECRET_KEY";

    /**
     * Written only by the listener. It is false until onOTOfferWallInitSuccess fires, and goes
     * back to false on an init failure.
     */
    private boolean initState;

    public OfferToroWrapper(BaseActivity baseActivity) {
        super(baseActivity);

        OTOfferWallSettings.getInstance().configInit(APP_ID, SECRET_KEY, adUserId());

        OffersInit.getInstance().create(baseActivity);

        OffersInit.getInstance().setOfferWallListener(new OfferWallListener() {

            @Override
            public void onOTOfferWallInitSuccess() {
                initState = true;
            }

            @Override
            public void onOTOfferWallInitFail(String error) {
                initState = false;
            }

            @Override
            public void onOTOfferWallOpened() { }

            @Override
            public void onOTOfferWallCredited(double credits, double totalCredits) { }

            @Override
            public void onOTOfferWallClosed() { }
        });
    }

    @Override
    protected boolean shouldShow() {
        return initState;
    }

    @Override
    protected void adPreShowResponseCallback(AdsPreShowGenericResponseModel response, String event) {
        // The response content is not read, so any pre-show response opens the wall.
        OffersInit.getInstance().showOfferWall(getBaseActivity());
    }

    @Override
    protected boolean isServerToServerRewarding(String event) {
        return true;
    }
}
