/*
 * Lists the server operations a task can perform, pairing each with a name and a timeout. The
 * timeout is the preference base value times a per-task factor. It is computed once, when the enum
 * is first loaded, so App and its preferences must exist by then, and later preference changes are
 * not picked up.
 */
package com.zenvevo.AVTMobile.asyncTasks;

import com.zenvevo.AVTMobile.App;

public enum AvtTask {
    GET_APPLICATION_PUBLIC_CONFIGURATION_DATA("getApplicationPublicConfigurationData", 1),
    GET_SERVICE_INFO("getServiceInfo", 1),
    GET_ACCOUNT_SETTINGS("getAccountSettings", 1),
    GET_ACCOUNT_INFO("getAccountInfo", 1),
    PRIVATE_STARTUP_TASKS("privateStartupTasks", 1),
    SET_ACCOUNT_SETTINGS("setAccountSettings", 1),
    GET_PAYMENT_LINKS("getPaymentLinks", 1),
    COST_OVERVIEW("costOverview", 1),
    CLEAR_COST_OVERVIEW("clearCostOverview", 1),
    SET_USER_SOCIAL_DATA("setUserSocialData", 1),
    FRESH_INSTALL("freshInstall", 1),
    GET_RATE_BY_COUNTRY_CODE("getRateByCountryCode", 1),
    GET_PIN_VERIFICATION_TYPES("getPinVerificationTypes", 1),
    GET_RATES_BY_PHONE_NUMBERS("getRatesByPhoneNumbers", 1),
    CREATE_ACCOUNT("createAccountNew", 2),
    SEND_PIN("sendPin", 2),
    GET_RATES_BY_NUMBER("getRatesByNumber", 1),
    ADMOB_ADD_REWARD_TO_USER("addUserAdmobReward", 1),
    SET_USER_FLAGS("setUserFlags", 1);

    private final String mName;
    private final int mTimeOutMilis;

    AvtTask(String name, int timeOutMultiplyer) {
        mName = name;
        // For example, a base of 15000 ms gives 30000 ms for CREATE_ACCOUNT and SEND_PIN and 15000
        // ms for every other task.
        mTimeOutMilis = App.getInstance().getPreferences().getTimeOutMilis() * timeOutMultiplyer;
    }

    @Override
    public String toString() {
        return mName;
    }

    public int getTimeOutMilis() {
        return mTimeOutMilis;
    }
}
