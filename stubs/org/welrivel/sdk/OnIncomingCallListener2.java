// Plain stand-in for the SIP SDK: a listener type AbtoPhone calls back.
package org.welrivel.sdk;

/** An incoming call listener that also gets the raw SIP packet of the INVITE. */
public interface OnIncomingCallListener2 extends OnIncomingCallListener {
    void OnIncomingCall(String remoteContact, long accountId, String sipPacket);
}
