// Stand-in for the AdGate Media SDK's AdGateMedia (the registry does not serve the SDK): a wall
// loads later when a wall id and a user id are given; it is shown as a plain dialog
// (stubads.AdScreen) whose Open completes an offer, which AdGate's server reports to the app's
// server (AdScreen.postback).
package com.adgatemedia.sdk.classes;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.function.Consumer;

import stubads.AdScreen;

public final class AdGateMedia {

    private static final AdGateMedia INSTANCE = new AdGateMedia();

    private boolean debugMode;
    private String loadedWall;
    private String userId;

    public static AdGateMedia getInstance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void loadOfferWall(Context context, String wallId, String userId, Map<String, String> subIds,
                              Runnable onLoaded, Consumer<String> onFailed) {
        AdScreen.later(() -> {
            if (wallId == null || wallId.isEmpty() || userId == null || userId.isEmpty()) {
                onFailed.accept("A wall id and a user id are required");
                return;
            }
            loadedWall = wallId + " for user " + userId + " " + subIds;
            this.userId = userId;
            if (debugMode) {
                Log.d("AdGateMedia", "loaded " + loadedWall);
            }
            onLoaded.run();
        });
    }

    public void showOfferWall(Context context, Runnable onClosed) {
        AdScreen.show(context, "AdGate Media", "Offer wall " + loadedWall, () -> AdScreen.postback("adgate", userId), onClosed);
    }
}
