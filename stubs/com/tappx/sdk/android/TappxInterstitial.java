// Stand-in for the Tappx SDK's TappxInterstitial (the registry does not serve the SDK): a load is
// answered at once, the interstitial is a plain dialog (stubads.AdScreen) and every step is told
// to the listener.
package com.tappx.sdk.android;

import android.app.Activity;
import android.content.Context;

import stubads.AdScreen;

public class TappxInterstitial {

    private final Context context;
    private final String appKey;
    private boolean autoShowWhenReady;
    private TappxInterstitialListener listener;
    private boolean ready;

    public TappxInterstitial(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    public void setAutoShowWhenReady(boolean autoShowWhenReady) {
        this.autoShowWhenReady = autoShowWhenReady;
    }

    public void setListener(TappxInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdScreen.later(() -> {
            if (listener == null) {
                return; // destroyed
            }
            if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
                listener.onInterstitialLoadFailed(this, TappxAdError.NO_FILL);
                return;
            }
            ready = true;
            if (autoShowWhenReady) {
                show();
            }
            listener.onInterstitialLoaded(this);
        });
    }

    /** Shows a loaded interstitial once; without a new load, later calls do nothing. */
    public void show() {
        if (!ready || listener == null) {
            return;
        }
        ready = false;
        final TappxInterstitialListener l = listener;
        AdScreen.show(context, "Tappx", "Interstitial ad (" + appKey + ")",
                () -> l.onInterstitialClicked(this), () -> l.onInterstitialDismissed(this));
        l.onInterstitialShown(this);
    }

    public void destroy() {
        listener = null;
        ready = false;
    }
}
