/*
 * Holds an SMS rate's destination and price strings, exposed through two getters.
 */
package com.zenvevo.AVTMobile.account.getRates;

public class SmsRatesDetailsItem {

    private String destination;
    private String price;

    public String getDestination() {
        return destination;
    }

    public String getPrice() {
        return price;
    }

}
