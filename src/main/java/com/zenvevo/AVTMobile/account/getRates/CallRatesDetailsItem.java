/*
 * Value object for one rates row. It is either a rate row holding a destination and the regular
 * and gold prices, or a country header holding only a name. isCountry tells which; the fields of
 * the other kind stay null.
 */
package com.zenvevo.AVTMobile.account.getRates;

public class CallRatesDetailsItem {

    private String destination;
    private String regularPrice;
    private String goldPrice;
    private String countryName;
    private boolean isCountry = false;

    public CallRatesDetailsItem(final String destination, final String regular, final String gold) {
        this.destination = destination;
        this.regularPrice = regular;
        this.goldPrice = gold;
        this.isCountry = false;
    }

    /**
     * Builds a country header row; the destination and price getters return null for it.
     */
    public CallRatesDetailsItem(final String name) {
        this.countryName = name;
        this.isCountry = true;
    }

    public String getDestination() {
        return destination;
    }

    public String getRegularPrice() {
        return regularPrice;
    }

    public String getGoldPrice() {
        return goldPrice;
    }

    public String getCountryName() {
        return countryName;
    }

    public boolean isCountry() {
        return isCountry;
    }

}
