/*
 * Gson model of one entry in the pre-show reply's data array; fields missing from the JSON stay
 * null.
 */
package com.zenvevo.AVTMobile.adsIntegrator;

import com.google.gson.annotations.SerializedName;

public class WhichAdResponseData {
    @SerializedName("type")
    private String type;

    @SerializedName("moment_id")
    private String momentID;

    @SerializedName("show_message")
    private String message;

    public String getMomentID() {
        return momentID;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
