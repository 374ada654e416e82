// Plain stand-in for the SIP SDK: a listener type AbtoPhone calls back.
package org.welrivel.sdk;

import org.welrivel.api.SipMessage;

public interface OnTextMessageStatusListener {
    void onTextMessageStatus(SipMessage message);
}
