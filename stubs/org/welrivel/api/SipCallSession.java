// Plain stand-in for the SIP SDK: one call as the engine tracks it.
package org.welrivel.api;

/** States follow the SIP INVITE session: calling, early (ringing), confirmed, disconnected. */
public class SipCallSession {
    public static final int STATE_CALLING = 1;
    public static final int STATE_EARLY = 3;
    public static final int STATE_CONFIRMED = 5;
    public static final int STATE_DISCONNECTED = 6;

    private final int callId;
    private final boolean incoming;
    private int state = STATE_CALLING;

    public SipCallSession(int callId, boolean incoming) {
        this.callId = callId;
        this.incoming = incoming;
    }

    public int getCallId() {
        return callId;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isBeforeConfirmed() {
        return state < STATE_CONFIRMED;
    }

    public boolean isOngoing() {
        return state == STATE_CONFIRMED;
    }

    public boolean isAfterEnded() {
        return state == STATE_DISCONNECTED;
    }

    /** The stand-in engine carries no video. */
    public boolean mediaHasVideo() {
        return false;
    }
}
