// Stand-in for the IronSource mediation SDK's IronSource facade (the registry does not serve the
// SDK): the units given to init are available while an activity is known; ads are plain dialogs
// (stubads.AdScreen) and every step is told to the listeners set here.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import stubads.AdScreen;

/**
 * Imitates the ironSource facade with static state shared by every caller: init records the
 * activity and adds the ad units, onResume and onPause track which activity is current, and each
 * ad is a stubads.AdScreen dialog whose open and close callbacks drive the listener set here.
 * Unlike the real SDK, which fetches ads over the network, an ad here counts as available when an
 * activity is known and its unit was given to init.
 */
public final class IronSource {

    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, OFFERWALL }

    private static final Set<AD_UNIT> units = EnumSet.noneOf(AD_UNIT.class);
    private static Activity activity;
    private static String userId;
    private static RewardedVideoListener rewardedVideoListener;
    private static InterstitialListener interstitialListener;
    private static OfferwallListener offerwallListener;
    private static boolean interstitialReady;

    private IronSource() {
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setOfferwallListener(OfferwallListener listener) {
        offerwallListener = listener;
    }

    public static void init(Activity a, String appKey, AD_UNIT... adUnits) {
        activity = a;
        units.addAll(Arrays.asList(adUnits));
        if (units.contains(AD_UNIT.REWARDED_VIDEO) && rewardedVideoListener != null) {
            RewardedVideoListener l = rewardedVideoListener;
            AdScreen.later(() -> l.onRewardedVideoAvailabilityChanged(isRewardedVideoAvailable()));
        }
    }

    public static void onResume(Activity a) {
        activity = a;
    }

    public static void onPause(Activity a) {
        if (activity == a) {
            activity = null;
        }
    }

    public static boolean isRewardedVideoAvailable() {
        return activity != null && units.contains(AD_UNIT.REWARDED_VIDEO);
    }

    public static boolean isOfferwallAvailable() {
        return activity != null && units.contains(AD_UNIT.OFFERWALL);
    }

    public static void showRewardedVideo() {
        RewardedVideoListener l = rewardedVideoListener;
        Placement placement = new Placement();
        AdScreen.show(activity, "ironSource", "Rewarded video for user " + userId,
                () -> l.onRewardedVideoAdClicked(placement), () -> {
                    l.onRewardedVideoAdEnded();
                    l.onRewardedVideoAdRewarded(placement);
                    l.onRewardedVideoAdClosed();
                });
        l.onRewardedVideoAdOpened();
        l.onRewardedVideoAdStarted();
    }

    public static void showOfferwall() {
        AdScreen.show(activity, "ironSource", "Offer wall for user " + userId, () -> { }, () -> { });
    }

    public static void loadInterstitial() {
        InterstitialListener l = interstitialListener;
        AdScreen.later(() -> {
            if (activity == null || !units.contains(AD_UNIT.INTERSTITIAL)) {
                l.onInterstitialAdLoadFailed(new IronSourceError(510, "Interstitial is not initialized"));
                return;
            }
            interstitialReady = true;
            l.onInterstitialAdReady();
        });
    }

    public static void showInterstitial() {
        InterstitialListener l = interstitialListener;
        if (!interstitialReady || activity == null) {
            l.onInterstitialAdShowFailed(new IronSourceError(509, "No interstitial loaded"));
            return;
        }
        interstitialReady = false;
        AdScreen.show(activity, "ironSource", "Interstitial ad", l::onInterstitialAdClicked, l::onInterstitialAdClosed);
        l.onInterstitialAdOpened();
        l.onInterstitialAdShowSucceeded();
    }
}
