/*
 * Builds the request bodies for the app's server calls and hands each one to the AvtHttpDigestAuth
 * singleton. Each method copies its arguments into a fresh JSONObject under the keys the server
 * expects, which often differ from the Java parameter names. It then passes that object, with a
 * server method name, to either makePublicRequest or makePrivateRequest. The server's JSON reply
 * is returned unchanged, and any failure is thrown to the caller. No state is kept between calls
 * beyond the shared instance, so the methods need no particular call order.
 */
package com.zenvevo.AVTMobile.networking;

import com.zenvevo.AVTMobile.utils.DeviceSpecificData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIDigestClient implements APIDigestClientInterface {

    private static final String TAG = "APIDigestClient";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final APIDigestClient INSTANCE = new APIDigestClient();

    public static APIDigestClient getInstance() {
        return INSTANCE;
    }

    /**
     * One of four methods sent through makePublicRequest rather than makePrivateRequest; the
     * others are createAccount, sendPin and getApplicationPublicConfigurationData.
     */
    @Override
    public JSONObject getPinVerificationTypes(String destinationMsisdn) throws Exception {

        JSONObject params = new JSONObject();
        params.put("phoneNumber", destinationMsisdn);

        return AvtHttpDigestAuth.getInstance().makePublicRequest("getPinVerificationTypes",params);
    }

    @Override
    public JSONObject addUserAdmobReward(int rewardId, int amount, String signature, String userAdvertId, String lng, String lat) throws Exception {

        JSONObject params = new JSONObject();

        // The reward id goes out under the key "type"; the coordinates are sent as the strings
        // given.
        params.put("type", rewardId);
        params.put("amount", amount);
        params.put("signature", signature);
        params.put("userAdvertId", userAdvertId);
        params.put("lng", lng);
        params.put("lat", lat);

        return AvtHttpDigestAuth.getInstance().makePrivateRequest("addUserAdmobReward", params);
    }


    @Override
    public JSONObject getRatesByPhoneNumbers(ArrayList<String> numbers) throws Exception {

        JSONObject params = new JSONObject();
        // The list becomes one JSON array under "numbers", so two numbers give
        // {"numbers":[first,second]} in a single request.
        params.put("numbers", new JSONArray(numbers));
        return AvtHttpDigestAuth.getInstance().makePrivateRequest("getRatesByPhoneNumbers",params);
    }

    @Override
    public JSONObject getRateByCountryCode(String countryCode) throws Exception {

        JSONObject params = new JSONObject();
        // Sent under the short key "code".
        params.put("code", countryCode);
        return AvtHttpDigestAuth.getInstance().makePrivateRequest("getRateByCountryCode", params);
    }

    @Override
    public JSONObject getRatesByNumber(String phoneNumber) throws Exception {

        JSONObject params = new JSONObject();
        params.put("phoneNumber", phoneNumber);
        return AvtHttpDigestAuth.getInstance().makePrivateRequest("getRatesByNumber", params);
    }

    @Override
    public JSONObject costOverview(int page, String timezone) throws Exception {

        JSONObject params = new JSONObject();
        // page and timezone are forwarded to the server as given.
        params.put("page", page);
        params.put("timezone", timezone);

        return AvtHttpDigestAuth.getInstance().makePrivateRequest("costOverview", params);

    }

    @Override
    public JSONObject clearCostOverviewHistory(String time) throws Exception {

        JSONObject params = new JSONObject();
        // The argument named time is sent under the key "date".
        params.put("date", time);

        return AvtHttpDigestAuth.getInstance().makePrivateRequest("clearCostOverviewHistory", params);
    }

    @Override
    public JSONObject prepareCall(String phoneNumber, String provider) throws Exception {

        JSONObject params = new JSONObject();
        params.put("destPhoneNumber", phoneNumber);
        // The provider string travels as "callType", beside the number under "destPhoneNumber".
        params.put("callType", provider);

        return AvtHttpDigestAuth.getInstance().makePrivateRequest("prepareCall", params);

    }


    @Override
    public JSONObject setUserSocialData(JSONObject userSocialData) throws Exception {

        JSONObject params = new JSONObject();
        // The caller's object is nested whole under "data" rather than merged into params.
        params.put("data", userSocialData);
        return AvtHttpDigestAuth.getInstance().makePrivateRequest("setUserSocialData", params);
    }

    @Override
    public JSONObject freshInstall(DeviceSpecificData deviceSpecificData, String referrer) throws Exception{
        // Device fields are gathered in their own object and nested under "data", with the
        // referrer added last as "installReferrer".
        JSONObject freshInstallData = new JSONObject();
        JSONObject params = new JSONObject();

        freshInstallData.put("device_name",deviceSpecificData.getDeviceName());
        freshInstallData.put("openUdid",deviceSpecificData.getOpenUdid());
        freshInstallData.put("osVersion",deviceSpecificData.getDeviceOsNameVersion());
        freshInstallData.put("ip",deviceSpecificData.getDeviceIpAddress());
        freshInstallData.put("mac",deviceSpecificData.getDeviceMacAddress());
        // getOpenUdid is sent twice, under both "openUdid" and "udid".
        freshInstallData.put("udid",deviceSpecificData.getOpenUdid());
        freshInstallData.put("connectionType",deviceSpecificData.getConnectionType());
        freshInstallData.put("deviceLanguage",deviceSpecificData.getDeviceLanguage());
        freshInstallData.put("simOperatorName",deviceSpecificData.getSimOperatorName());
        freshInstallData.put("simNetworkOperatorName",deviceSpecificData.getSimNetworkOperatorName());
        freshInstallData.put("installReferrer",referrer);

        params.put("data",freshInstallData);

        return AvtHttpDigestAuth.getInstance().makePrivateRequest("freshInstall", params);
    }

    @Override
    public JSONObject getAccountInfo(String transport_type) throws Exception{
        // The body is an anonymous JSONObject subclass whose initializer puts the single key; an
        // exception from put leaves through this method's throws clause.
        return AvtHttpDigestAuth.getInstance().makePrivateRequest("getAccountInfo", new JSONObject() {{
            put("transport_type", transport_type);
        }});

    }

    @Override
    public JSONObject getAccountSettings() throws Exception {
        // Uses the overload without a params object, as do getServiceInfo and getPaymentLinks.
        return AvtHttpDigestAuth.getInstance().makePrivateRequest("getAccountSettings");
    }


    @Override
    public JSONObject setAccountSettings(String key, boolean value) throws  Exception {

        JSONObject values = new JSONObject();
        JSONObject params = new JSONObject();

        // One setting per call: key "x" with true gives the body {"settings":{"x":true}}.
        values.put(key, value);

        params.put("settings",values);
        return AvtHttpDigestAuth.getInstance().makePrivateRequest("setAccountSettings", params);
    }

    @Override
    public JSONObject getServiceInfo() throws Exception {
        return AvtHttpDigestAuth.getInstance().makePrivateRequest("getServiceInfo");
    }

    @Override
    public JSONObject createAccount(String phoneNumber, String pinCode, String openUdid, String advertisingId) throws Exception {


        JSONObject params = new JSONObject();

        params.put("phoneNumber", phoneNumber);
        params.put("pin", pinCode);
        params.put("openUdid", openUdid);
        params.put("advertisingId", advertisingId);


        // The server method name is "createAccountNew", and the PIN travels as "pin".
        return AvtHttpDigestAuth.getInstance().makePublicRequest("createAccountNew", params);
    }

    @Override
    public JSONObject sendPin(String phoneNumber, String handleType, String openUdid, boolean isResend) throws Exception {

        JSONObject params = new JSONObject();

        params.put("phoneNumber", phoneNumber);
        params.put("type", handleType);
        params.put("openUdid", openUdid);
        // isResend is sent as a JSON boolean under "resend".
        params.put("resend", isResend);
        return AvtHttpDigestAuth.getInstance().makePublicRequest("sendPin", params);
    }

    @Override
    public JSONObject sendAddressBookInfo(JSONArray addressBookContacts) throws Exception {
        JSONObject params = new JSONObject();
        // The contacts array is passed through unchanged under "data".
        params.put("data",addressBookContacts);

        return AvtHttpDigestAuth.getInstance().makePrivateRequest("sendAddressBookInfo", params);
    }

    @Override
    public JSONObject makeGooglePayment(String receiptData, String signature) throws Exception {

        JSONObject params = new JSONObject();
        params.put("receipt", receiptData);
        params.put("signature", signature);
        // The server method name is "googlePayment"; the receipt and signature are forwarded
        // untouched.
        return AvtHttpDigestAuth.getInstance().makePrivateRequest("googlePayment", params);
    }

    @Override

    public JSONObject getPaymentLinks() throws Exception {
        return AvtHttpDigestAuth.getInstance().makePrivateRequest("getPaymentLinks");
    }

    @Override
    public JSONObject getApplicationPublicConfigurationData(String openUdid) throws Exception {

        JSONObject params = new JSONObject();
        params.put("openUdid", openUdid);
        return AvtHttpDigestAuth.getInstance().makePublicRequest("getApplicationPublicConfigurationData", params);
    }

    @Override
    public JSONObject setUserFlags(String key, String value) throws Exception {
        JSONObject params = new JSONObject();
        // One flag per call, sent as the string pair "name" and "value".
        params.put("name", key);
        params.put("value", value);
        return AvtHttpDigestAuth.getInstance().makePrivateRequest("setUserFlags", params);

    }
}
