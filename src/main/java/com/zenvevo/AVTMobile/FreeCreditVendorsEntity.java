/*
 * Holds one vendor entry: a type, icon URI, target URI, label and enabled flag. All five are set
 * once in the constructor and exposed through getters.
 */
package com.zenvevo.AVTMobile;

public class FreeCreditVendorsEntity {
    private final String mType;
    private final String mIconUri;
    private final String mUri;
    private final String mLabel;
    /**
     * The strings are stored as given without null checks, so the getters can return null.
     */
    private final boolean mEnabled;

    public FreeCreditVendorsEntity(String mType, String mIconUri, String mUri, String mLabel, boolean enabled) {
        this.mType = mType;
        this.mIconUri = mIconUri;
        this.mUri = mUri;
        this.mLabel = mLabel;
        this.mEnabled = enabled;
    }

    public String getmType() {
        return mType;
    }

    public String getmIconUri() {
        return mIconUri;
    }

    public String getmUri() {
        return mUri;
    }

    public String getmLabel() {
        return mLabel;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
