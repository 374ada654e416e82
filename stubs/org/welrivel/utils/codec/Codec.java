// Plain stand-in for the SIP SDK: the codecs whose priority AbtoPhoneCfg sets.
package org.welrivel.utils.codec;

public enum Codec {
    G729(false),
    GSM(false),
    PCMU(false),
    PCMA(false),
    H264(true),
    H263_1998(true);

    private final boolean video;

    Codec(boolean video) {
        this.video = video;
    }

    public boolean isVideo() {
        return video;
    }

    /** The SDK preferences key its priority is stored under. */
    public String priorityKey() {
        return "codec_priority_" + name();
    }
}
