// Plain stand-in for the SIP SDK: a listener type AbtoPhone calls back.
package org.welrivel.sdk;

import org.welrivel.api.SipManager;

public interface OnPresenceListener {
    void onPresenceChanged(String remoteContact, SipManager.PresenceStatus status, String statusText);
}
