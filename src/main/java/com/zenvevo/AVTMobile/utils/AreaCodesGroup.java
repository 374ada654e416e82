package com.zenvevo.AVTMobile.utils;

import com.google.gson.annotations.SerializedName;

/**
 * One country of the rates service's area-code list (/asterisk/get-all-area-codes).
 */
public class AreaCodesGroup {

    @SerializedName("countryIsoCode")
    private String countryIsoCode;

    @SerializedName("countryCode")
    private String countryCode;

    @SerializedName("countryRates")
    private CountryRates[] countryRates;

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public CountryRates[] getCountryRates() {
        return countryRates;
    }
}
