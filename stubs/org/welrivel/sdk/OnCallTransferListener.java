// Plain stand-in for the SIP SDK: a listener type AbtoPhone calls back.
package org.welrivel.sdk;

public interface OnCallTransferListener {
    void onCallTransferState(int callId, int statusCode, String statusText);

    void onCallTransferRequest(int callId, String remoteContact);
}
