// Plain stand-in for the SIP SDK: the JNI entry of the native stack, reduced to the one call AbtoPhone makes.
package org.welrivel.jni;

public class pjsua {
    private static long protectCallback;
    private static long unprotectCallback;

    /** Keeps the native SRTP protect/unprotect callback pointers for the media transport; 0 = success. */
    public static synchronized int set_media_protection_callback(long protect, long unprotect) {
        protectCallback = protect;
        unprotectCallback = unprotect;
        return 0;
    }
}
