// Plain stand-in for the SIP SDK: a listener type AbtoPhone calls back.
package org.welrivel.sdk;

public interface OnCallHeldListener {
    void onCallHeld(HoldState state);

    /** Hold state of a call as sent under "is_held" in ON_MEDIA_STATE. */
    enum HoldState {
        ACTIVE(0),
        LOCAL_HOLD(1),
        REMOTE_HOLD(2),
        ERROR(3);

        private final int value;

        HoldState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** An unknown value counts as ERROR. */
        public static HoldState getByValue(int value) {
            for (HoldState s : values()) {
                if (s.value == value) return s;
            }
            return ERROR;
        }
    }
}
