// Stand-in for the OfferToro SDK's offer wall settings (the registry does not serve the SDK).
package com.offertoro.sdk;

public final class OTOfferWallSettings {

    private static final OTOfferWallSettings INSTANCE = new OTOfferWallSettings();

    private String appId;
    private String userId;

    public static OTOfferWallSettings getInstance() {
        return INSTANCE;
    }

    public void configInit(String appId, String secretKey, String userId) {
        this.appId = appId;
        this.userId = userId;
    }

    /** True once configInit gave an app id and a user id (stand-in's own accessor). */
    public boolean isConfigured() {
        return appId != null && !appId.isEmpty() && userId != null && !userId.isEmpty();
    }

    public String getUserId() {
        return userId;
    }
}
