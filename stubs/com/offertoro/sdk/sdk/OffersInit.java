// Stand-in for the OfferToro SDK's OffersInit (the registry does not serve the SDK): create
// answers the listener later (init succeeds once the settings are configured); the offer wall is
// a plain dialog (stubads.AdScreen) whose Open completes an offer, which OfferToro's server reports
// to the app's server (AdScreen.postback).
package com.offertoro.sdk.sdk;

import android.app.Activity;

import com.offertoro.sdk.OTOfferWallSettings;
import com.offertoro.sdk.interfaces.OfferWallListener;

import stubads.AdScreen;

public final class OffersInit {

    private static final OffersInit INSTANCE = new OffersInit();

    private OfferWallListener listener;

    public static OffersInit getInstance() {
        return INSTANCE;
    }

    public void create(Activity activity) {
        AdScreen.later(() -> {
            if (listener == null) {
                return;
            }
            if (OTOfferWallSettings.getInstance().isConfigured()) {
                listener.onOTOfferWallInitSuccess();
            } else {
                listener.onOTOfferWallInitFail("configInit needs an app id and a user id");
            }
        });
    }

    public void setOfferWallListener(OfferWallListener listener) {
        this.listener = listener;
    }

    public void showOfferWall(Activity activity) {
        OfferWallListener l = listener;
        AdScreen.show(activity, "OfferToro", "Offer wall for user " + OTOfferWallSettings.getInstance().getUserId(),
                () -> AdScreen.postback("offertoro", OTOfferWallSettings.getInstance().getUserId()), l::onOTOfferWallClosed);
        l.onOTOfferWallOpened();
    }
}
