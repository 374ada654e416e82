// Plain stand-in for the SIP SDK: a listener type AbtoPhone calls back.
package org.welrivel.sdk;

public interface OnTextMessageListener {
    void onTextMessageReceived(String message, String remoteContact, String accountId);
}
