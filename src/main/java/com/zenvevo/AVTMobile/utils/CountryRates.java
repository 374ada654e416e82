package com.zenvevo.AVTMobile.utils;

import com.google.gson.annotations.SerializedName;

/**
 * One destination of an AreaCodesGroup: its name and its area codes as comma-separated signed
 * offsets from the country code (decoded in MainActivity).
 */
public class CountryRates {

    @SerializedName("name")
    private String name;

    @SerializedName("codes")
    private String codes;

    public String getName() {
        return name;
    }

    public String getCodes() {
        return codes;
    }
}
