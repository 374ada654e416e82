/*
 * Gson model for a promotion entry. It maps the JSON keys countryCode, bannerImg and buy_url onto
 * fields exposed through getters. Gson leaves a field null when its key is missing from the JSON,
 * and toString prints all three values.
 */
package com.zenvevo.AVTMobile.contacts;

import com.google.gson.annotations.SerializedName;

public class PromoData {

    @SerializedName("countryCode")
    private String countryCode;

    @SerializedName("bannerImg")
    private String bannerImg;

    @SerializedName("buy_url")
    private String buy_url;

    public String getCountryCode() {
        return countryCode;
    }

    public String getBannerImg() {
        return bannerImg;
    }

    public String getBuy_url() {
        return buy_url;
    }

    @Override
    public String toString() {
        return "PromoData{" +
                "countryCode='" + countryCode + '\'' +
                ", bannerImg='" + bannerImg + '\'' +
                ", buy_url='" + buy_url + '\'' +
                '}';
    }
}
