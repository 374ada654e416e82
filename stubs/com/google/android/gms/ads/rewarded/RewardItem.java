// Stand-in for the Google Mobile Ads SDK's reward item (see ../AdView); the app reads nothing from
// it, since AdMob rewards server to server.
package com.google.android.gms.ads.rewarded;

/**
 * Empty, unlike AdMob's RewardItem, which gives the reward's type and amount.
 */
public interface RewardItem {
}
