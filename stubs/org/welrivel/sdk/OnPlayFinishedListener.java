// Plain stand-in for the SIP SDK: a listener type AbtoPhone calls back.
package org.welrivel.sdk;

public interface OnPlayFinishedListener {
    void onPlayFinished();
}
