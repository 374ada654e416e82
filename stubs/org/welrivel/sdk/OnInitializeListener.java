// Plain stand-in for the SIP SDK: a listener type AbtoPhone calls back.
package org.welrivel.sdk;

public interface OnInitializeListener {
    void onInitializeState(InitializeState state, String message);

    enum InitializeState {
        SUCCESS(0),
        FAIL(1);

        private final int value;

        InitializeState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The state sent under "init_state"; null when the value is unknown. */
        public static InitializeState valueOf(int value) {
            for (InitializeState s : values()) {
                if (s.value == value) return s;
            }
            return null;
        }
    }
}
