package com.zenvevo.AVTMobile.utils;

import java.util.Locale;

/**
 * Country names by ISO 3166 code.
 */
public class CountryList {

    /**
     * The English name, e.g. "United Kingdom" for "GB" or "gb"; an empty string for no code, and
     * an unknown code is returned as it is.
     */
    public static String getCountryByIsoCode(String isoCode) {
        if (isoCode == null || isoCode.length() == 0) {
            return "";
        }
        return new Locale("", isoCode).getDisplayCountry(Locale.ENGLISH);
    }
}
