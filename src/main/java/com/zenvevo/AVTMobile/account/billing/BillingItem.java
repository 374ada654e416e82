/*
 * Holds one billing history entry as display strings for BillingAdapter. Fields are set only in
 * the constructors and read through getters. The two constructors differ only in whether a
 * duration is given.
 */
package com.zenvevo.AVTMobile.account.billing;

public class BillingItem {

    private final String cost;
    private final String description;
    private final String date;
    private final String time;
    private final String currency;
    private final String type;

    /**
     * Starts as an empty string, so items built with the six-argument constructor show a blank
     * duration rather than null.
     */
    private String duration = "";


    public BillingItem(String description, String date,String time, String type, String cost, String currency){
        this.cost = cost;
        this.description = description;
        this.date = date;
        this.time = time;
        this.currency = currency;
        this.type = type;
    }

    public BillingItem(String description, String date, String time, String type, String cost, String currency, String duration){
        this.cost = cost;
        this.description = description;
        this.date = date;
        this.time = time;
        this.type = type;
        this.currency = currency;
        this.duration = duration;
    }



    public String getCost() {
        return cost;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getTime() {
        return time;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDuration() {
        return duration;
    }
}
