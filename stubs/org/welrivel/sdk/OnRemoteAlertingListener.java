// Plain stand-in for the SIP SDK: a listener type AbtoPhone calls back.
package org.welrivel.sdk;

public interface OnRemoteAlertingListener {
    void onRemoteAlerting(long accountId, int statusCode);
}
