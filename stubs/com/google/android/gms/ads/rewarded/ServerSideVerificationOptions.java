// Stand-in for the Google Mobile Ads SDK's server-side verification options (see ../AdView for why
// AdMob is a stand-in): the user id that AdMob's server reports with a rewarded video's reward.
package com.google.android.gms.ads.rewarded;

public final class ServerSideVerificationOptions {

    final String userId;

    private ServerSideVerificationOptions(String userId) {
        this.userId = userId;
    }

    public static final class Builder {

        private String userId;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(userId);
        }
    }
}
