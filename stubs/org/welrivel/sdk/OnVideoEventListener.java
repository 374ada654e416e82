// Plain stand-in for the SIP SDK: a listener type AbtoPhone calls back.
package org.welrivel.sdk;

public interface OnVideoEventListener {
    void onRenderResolutionChanged(int callId, int width, int height);
}
