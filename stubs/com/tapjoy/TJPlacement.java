// Stand-in for the Tapjoy SDK's placement (the registry does not serve the SDK): a request makes
// its content ready at once while an activity is known; the content is a plain dialog whose Open
// completes it, which Tapjoy's server reports to the app's server (AdScreen.postback).
package com.tapjoy;

import stubads.AdScreen;

public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void requestContent() {
        AdScreen.later(() -> {
            if (Tapjoy.activity == null) {
                listener.onRequestFailure(this, new TJError(-1, "Tapjoy is not connected"));
                return;
            }
            listener.onRequestSuccess(this);
            contentReady = true;
            listener.onContentReady(this);
        });
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        contentReady = false;
        AdScreen.show(Tapjoy.activity, "Tapjoy", name + " for user " + Tapjoy.userId, () -> {
            listener.onClick(this);
            AdScreen.postback("tapjoy", Tapjoy.userId);
        }, () -> {
            if (videoListener != null) {
                videoListener.onVideoComplete(this);
            }
            listener.onContentDismiss(this);
        });
        listener.onContentShow(this);
        if (videoListener != null) {
            videoListener.onVideoStart(this);
        }
    }
}
