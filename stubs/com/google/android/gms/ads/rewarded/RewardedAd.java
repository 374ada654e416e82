// Stand-in for the Google Mobile Ads SDK's rewarded ad (see ../AdView for why AdMob is a
// stand-in): loads later when it has an ad unit id; the video is a plain dialog
// (stubads.AdScreen) whose Open watches it to the end: the reward is earned, and AdMob's server
// reports it for the verification options' user to the app's server (AdScreen.postback).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import stubads.AdScreen;

public class RewardedAd {

    /** AdMob's error code for a request it cannot serve, e.g. without an ad unit id. */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final String adUnitId;
    private boolean loaded;
    private ServerSideVerificationOptions options;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.options = options;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        AdScreen.later(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onRewardedAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                return;
            }
            loaded = true;
            callback.onRewardedAdLoaded();
        });
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            return;
        }
        loaded = false;
        // Only the reward reaches the callback; unlike AdMob, this stub never reports the video as
        // opened, closed or failed to show.
        AdScreen.show(activity, "AdMob", "Rewarded video (" + adUnitId + ")", () -> {
            callback.onUserEarnedReward(new RewardItem() { });
            AdScreen.postback("admob", options == null ? null : options.userId);
        }, () -> { });
    }
}
