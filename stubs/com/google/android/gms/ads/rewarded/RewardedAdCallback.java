// Stand-in for the Google Mobile Ads SDK's rewarded ad show callback (see ../AdView).
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {

    public abstract void onUserEarnedReward(RewardItem reward);
}
