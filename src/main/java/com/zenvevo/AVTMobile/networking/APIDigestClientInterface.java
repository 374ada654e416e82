/*
 * Declares the account API as one method per server call, each returning the server's answer
 * already parsed as JSON. Callers tell success from failure by the answer's keys, not by the
 * return type, and a network or parsing failure arrives as a thrown Exception. The declarations
 * fix only the arguments each call sends.
 */
package com.zenvevo.AVTMobile.networking;

import com.zenvevo.AVTMobile.utils.DeviceSpecificData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account API's calls; each answers the server's parsed JSON ({"result": ...} or
 * {"error": {"code", "data"}}).
 */
public interface APIDigestClientInterface {

    JSONObject getPinVerificationTypes(String destinationMsisdn) throws Exception;

    JSONObject addUserAdmobReward(int rewardId, int amount, String signature, String userAdvertId, String lng, String lat) throws Exception;

    JSONObject getRatesByPhoneNumbers(ArrayList<String> numbers) throws Exception;

    JSONObject getRateByCountryCode(String countryCode) throws Exception;

    JSONObject getRatesByNumber(String phoneNumber) throws Exception;

    JSONObject costOverview(int page, String timezone) throws Exception;

    JSONObject clearCostOverviewHistory(String time) throws Exception;

    JSONObject prepareCall(String phoneNumber, String provider) throws Exception;

    JSONObject setUserSocialData(JSONObject userSocialData) throws Exception;

    JSONObject freshInstall(DeviceSpecificData deviceSpecificData, String referrer) throws Exception;

    JSONObject getAccountInfo(String transport_type) throws Exception;

    JSONObject getAccountSettings() throws Exception;

    /**
     * Account settings take a boolean value, while setUserFlags below sends a string.
     */
    JSONObject setAccountSettings(String key, boolean value) throws Exception;

    JSONObject getServiceInfo() throws Exception;

    JSONObject createAccount(String phoneNumber, String pinCode, String openUdid, String advertisingId) throws Exception;

    JSONObject sendPin(String phoneNumber, String handleType, String openUdid, boolean isResend) throws Exception;

    JSONObject sendAddressBookInfo(JSONArray addressBookContacts) throws Exception;

    JSONObject makeGooglePayment(String receiptData, String signature) throws Exception;

    JSONObject getPaymentLinks() throws Exception;

    JSONObject getApplicationPublicConfigurationData(String openUdid) throws Exception;

    JSONObject setUserFlags(String key, String value) throws Exception;
}
