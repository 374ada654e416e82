// Plain stand-in for the SIP SDK: a listener type AbtoPhone calls back.
package org.welrivel.sdk;

public interface OnZRTPEventHandler {
    void onZrtpSas(int callId, String sas, boolean verified);

    void onZrtpError(int callId, int errorCode, int subErrorCode);

    void onZrtpSecureState(int callId, boolean secure);
}
