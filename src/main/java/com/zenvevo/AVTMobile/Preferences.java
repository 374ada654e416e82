/*
 * Keeps the app's account, call, notification and display settings in one private
 * SharedPreferences file and reads them back with fixed defaults when a key is absent. Each setter
 * opens its own editor and applies one change, most of them through storeString, while getters
 * read straight from the shared handle. Structured data is stored as JSON text and parsed on every
 * read. A parse failure is reported through trackException and the getter falls back to null, a
 * default color or a partial list. resetAll and resetTemporary clear groups of keys in one apply,
 * and removeUserNotification copies a stored string set, edits it and writes it back.
 */
package com.zenvevo.AVTMobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.zenvevo.AVTMobile.authentication.CountryItem;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.AVTConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences implements AVTConstants {

	/**
	 * The string values of these constants, not the constant names, are the keys written to disk,
	 * so changing a string value makes existing installs read an empty entry and fall back to the
	 * getter's default.
	 */
	private final static String PREFERENSES_NAME = "prefs";
	private final static String CLASS_NAME = "Preferences";

	private final static String PHONE_NUMBER_KEY = "phone_number";
	private final static String PHONE_NUMBER_TEMPORARY_KEY = "phone_number_temp";
	private final static String USER_ID = "user_id";
	/**
	 * Both getInternationalPrefixes and setInternationalPrefixes use this constant, so the
	 * prefixes list lives under the key text verification_code.
	 */
	private final static String INTERNATIONA_PREFIXES_KEY = "verification_code";
	private final static String PIN_CODE = "pin_code";
	private final static String BALANCE_KEY = "balance";
	private final static String PENDING_BALANCE_KEY = "pending_balance_nk";
	private final static String IS_FRESH_INSTALLED = "is_fresh_installed_new";
	private final static String LAST_CALL_NUMBER_KEY = "last_call_number";
	private final static String ACCOUNT_ITEMS = "service_links";
	private final static String NOTIFICATION_ID = "notification_id";
	private final static String SHOW_CALLER_ID = "show_caller_id";
	private final static String EARN_FREE_MINUTES_CONTENT = "earnFreeMinutesContent";
	private final static String TIME_ZONE = "timeZone";
	private final static String CALL_TYPES_AVAILABLE = "callTypesAvailable";
	private static final String ACCOUNT_STATUS = "accStatusText";
	private static final String MOST_RECENT_CALLED_NUMBER = "mostRecentCalledNumber";
	private static final String INVITE_FRIEND_DETAILS = "inviteFriendDetails";
	private static final String ACCOUNT_INVITE_DETAILS = "account_invite_details";
	private static final String INVITE_FRIEND_BUTTON_TEXT = "inviteFriendButtonText";
	private static final String ACCOUNT_STAT_DETAILS = "accountStatusDetails";
	private static final String USER_OK_NOTIFICATIONS = "notifications_ok";
	private static final String USER_WARNING_NOTIFICATIONS = "notifications_warning";
	private static final String APP_VERSION_CODE = "appVersionCodeLast";
	private static final String STATUS_LABEL_COLOR = "statusLabelColor";
	private static final String LOCAL_DB_VERSION = "localDbVersion";
	private final static String GLOBAL_DB_VERSION = "globalDbVersion";
	private static final String CONTACTS_ALPHAPET = "contactsAlphabet";
	private static final String STATUS_INFO = "statusInfo";
	private static final String SHOW_DATA_CALL_HINT = "show_data_call_hint";
	private static final String APPSFLYER_ENABLED = "appsflyer_enabled";
	private static final String SHOW_LOCAL_CALL_HINT = "show_local_call_hint";
	private static final String CALL_CURRENCY_SIGN = "call_currency_sign";
	private static final String CALL_PRICE_FORMAT_STRING = "call_price_format_string";
	private static final String NOTIFY_SMS = "notify_sms";
	private static final String SUPPORT_INFO = "support_info";
	private static final String LAST_GOOGLE_PAYMANT_SKU = "last_google_payment_sku";
	private static final String TOP_UP_URL = "top_up_url";
	private static final String BALANCE_CURRENCY_KEY = "balance_currency";
	private static final String IS_MESSAGES_ENABLED = "is_messages_enabled";
	private static final String TRANSPORT_TYPE = "transport_type";
	private static final String TIMEOUT_DELY = "time_out_dely";
	private static final String OFFLINE_CALL_MSG = "offline_call_msg";
	private static final String OFFLINE_CALL_HINT = "offline_call_hint";
	private static final String AVAILABLE_COUNTRIES = "available_countries";
	private static final String IS_DEVELOPER_BUILD = "is_developer_build";
	private static final String CURRENT_HASH = "current_hash";
	private static final String FIREBASE_AUTH = "firebase_auth";
	private static final String SEND_TOKEN = "send_token";
	private static final String ADMOB_KEY_MAIN = "admob_key_main";
	private static final String ADMOB_KEY_INTERSTITIAL = "admob_key_interstitial";
	private static final String ADMOB_KEY_REWARDED = "admob_key_rewarded";
	private static final String ADMOB_KEY_BANNER = "admob_key_banner";
	private static final String USER_GOOGLE_ADVERTISING_ID = "user_advertising_id";
	private static final String PROFILE_COMPLETED = "profile_completed";
	private static final String AD_USER_ID = "ad_user_id";
	private static final String FYBER_USER_ID = "fyber_user_id";
	private static final String JWT_TOKEN = "jwt_token";
	/**
	 * Single handle shared by every getter and setter; because apply updates the in-memory map at
	 * once, a getter called right after a setter sees the new value even before it reaches disk.
	 */
	private final SharedPreferences _preferences;

	/**
	 * Uses the file "prefs" in private mode; instances built from any Context in the app get the
	 * same underlying preferences object, so several Preferences instances never drift apart.
	 */
	public Preferences (Context context) {
		_preferences = context.getSharedPreferences(PREFERENSES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns a fresh editor on each call; every setter therefore commits on its own, and no two
	 * setters are grouped into one write unless they share an editor as resetAll does.
	 */
	private SharedPreferences.Editor getEditor() {
		return _preferences.edit();
	}

	/**
	 * Removes the account-bound keys listed below. Keys not listed, such as the temporary phone
	 * number, the fresh-install flag, the last call number, the app version code, the
	 * profile-completed flag, the developer-build flag and the two call-hint flags, survive a
	 * reset.
	 */
	public void resetAll() {
		SharedPreferences.Editor editor = getEditor();
		editor.remove(PHONE_NUMBER_KEY);
		editor.remove(BALANCE_KEY);
		editor.remove(BALANCE_CURRENCY_KEY);
		editor.remove(PENDING_BALANCE_KEY);
		editor.remove(AVAILABLE_COUNTRIES);
		editor.remove(ACCOUNT_ITEMS);
		editor.remove(NOTIFICATION_ID);
		editor.remove(SHOW_CALLER_ID);
		editor.remove(PIN_CODE);
		editor.remove(EARN_FREE_MINUTES_CONTENT);
		editor.remove(TIME_ZONE);
		editor.remove(CALL_TYPES_AVAILABLE);
		editor.remove(ACCOUNT_STATUS);
		editor.remove(MOST_RECENT_CALLED_NUMBER);
		editor.remove(INVITE_FRIEND_DETAILS);
		editor.remove(INVITE_FRIEND_BUTTON_TEXT);
		editor.remove(ACCOUNT_STAT_DETAILS);
		editor.remove(STATUS_LABEL_COLOR);
		editor.remove(LOCAL_DB_VERSION);
		editor.remove(GLOBAL_DB_VERSION);
		editor.remove(STATUS_INFO);
		editor.remove(CALL_CURRENCY_SIGN);
		editor.remove(CALL_PRICE_FORMAT_STRING);
		editor.remove(IS_MESSAGES_ENABLED);
		editor.remove(TIMEOUT_DELY);
		editor.remove(OFFLINE_CALL_MSG);
		editor.remove(OFFLINE_CALL_HINT);
		editor.remove(CURRENT_HASH);
		editor.remove(FIREBASE_AUTH);
		editor.remove(ACCOUNT_INVITE_DETAILS);
		editor.remove(TOP_UP_URL);
		editor.remove(SEND_TOKEN);
		editor.remove(ADMOB_KEY_INTERSTITIAL);
		editor.remove(ADMOB_KEY_MAIN);
		editor.remove(ADMOB_KEY_REWARDED);
		editor.remove(ADMOB_KEY_BANNER);
		editor.remove(USER_GOOGLE_ADVERTISING_ID);
		editor.remove(USER_WARNING_NOTIFICATIONS);
		editor.remove(USER_OK_NOTIFICATIONS);
		editor.remove(USER_ID);
		editor.remove(FYBER_USER_ID);
		editor.remove(APPSFLYER_ENABLED);
		editor.remove(JWT_TOKEN);
		editor.remove(SUPPORT_INFO);

		// A single apply lands all removals together, so a reader never sees half of the account
		// cleared.
		editor.apply();
	}

	public void setJwtToken(String jwtToken) {
		storeString(JWT_TOKEN, jwtToken);
	}

	public String getJwtToken() {
		return _preferences.getString(JWT_TOKEN, null);
	}

	/**
	 * Clears only the temporary phone number, leaving the confirmed one stored under its own key.
	 */
	public void resetTemporary() {
		SharedPreferences.Editor editor = getEditor();
		editor.remove(PHONE_NUMBER_TEMPORARY_KEY);
		editor.apply();
	}

	public String getPhoneNumber() {
		return getPhoneNumber(false);
	}

	public void setPhoneNumber(String phoneNumber) {
		setPhoneNumber(phoneNumber, false);
	}

	/**
	 * The Boolean is unboxed by the ternary, so passing null throws a NullPointerException instead
	 * of choosing a key.
	 */
	public String getPhoneNumber(Boolean isTemporary) {
		String key = isTemporary ? PHONE_NUMBER_TEMPORARY_KEY : PHONE_NUMBER_KEY;
		return _preferences.getString(key, null);
	}

	/**
	 * Writes to one of two keys: with isTemporary true the permanent number stays unchanged until
	 * a later call with false.
	 */
	public void setPhoneNumber(String phoneNumber, Boolean isTemporary) {
		String key = isTemporary ? PHONE_NUMBER_TEMPORARY_KEY : PHONE_NUMBER_KEY;
		storeString(key, phoneNumber);
	}

	/**
	 * Reads the flag as a boolean first and falls back to an int read only when the stored type
	 * differs; the default is false.
	 */
	public boolean getCallerIdStatus() {
		try{
			return _preferences.getBoolean(SHOW_CALLER_ID, false);
		} catch (ClassCastException e) {
			trackException(e);
			// the value may be stored as an int instead of a boolean
			int intStatus = _preferences.getInt(SHOW_CALLER_ID, 0);
			// Only the int 1 maps to true; 0, 2 or any other number reads as false.
			return (intStatus == 1) ? true : false;
		}
	}

	public void setCallerIdStatus(boolean status) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(SHOW_CALLER_ID, status);
		editor.apply();
	}

	public JSONArray getInternationalPrefixes() {
		// When nothing is stored the default text parses to a two-element array of "00" and "+";
		// stored text that is not a JSON array makes this method return null.
		String prefixesString = _preferences.getString(INTERNATIONA_PREFIXES_KEY, "[\"00\", \"+\"]");
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(prefixesString);
		} catch (JSONException e) {
			trackException(e);
		}

		return jsonArray;
	}

	public void setInternationalPrefixes(String prefixes) {
		storeString(INTERNATIONA_PREFIXES_KEY, prefixes);
	}

	public String getPinCode() {
		return _preferences.getString(PIN_CODE, null);
	}

	public void setPinCode(String pin) {
		storeString(PIN_CODE, pin);
	}

	/**
	 * Returns "--" until setBalance stores a value; the balance is kept as text, not as a number.
	 */
	public String getBalance() {
		return _preferences.getString(BALANCE_KEY, "--");
	}

	public String getPendingBalance() {
		return _preferences.getString(PENDING_BALANCE_KEY, "-5555");
	}

	public void setBalance(String balance) {
		storeString(BALANCE_KEY, balance);
	}

	public void setPendingBalance(String pending) {
		storeString(PENDING_BALANCE_KEY, pending);
	}

	/**
	 * Defaults to true, so it stays true until setIsFreshInstalled writes false, and resetAll does
	 * not restore it.
	 */
	public boolean isFreshInstalled() {
		return _preferences.getBoolean(IS_FRESH_INSTALLED, true);
	}

	public void setIsFreshInstalled(boolean isInstalled) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(IS_FRESH_INSTALLED, isInstalled);
		editor.apply();
	}

	public String getLastCallNumber() {
		return _preferences.getString(LAST_CALL_NUMBER_KEY, null);
	}

	public void setLastCallNumber(String number) {
		storeString(LAST_CALL_NUMBER_KEY, number);
	}

	/**
	 * With no stored value the empty default cannot be parsed as a JSON array, so the exception is
	 * tracked and null is returned; callers must handle null.
	 */
	public JSONArray getAccountItems() {
		JSONArray jsonArray = null;
		String accountItems =  _preferences.getString(ACCOUNT_ITEMS, "");
		try {
			jsonArray = new JSONArray(accountItems);
		} catch (JSONException e) {
			trackException(e);
		}
		return jsonArray;
	}

	public void setAccountItems(String accountItems) {
		storeString(ACCOUNT_ITEMS, accountItems);
	}

	/**
	 * Same pattern as getAccountItems, but parses a JSON object: missing or malformed text yields
	 * null after tracking.
	 */
	public JSONObject getEarnFreeCreditsContent() {
		JSONObject jsonContent = null;
		String earnFreeCreditsContent =  _preferences.getString(EARN_FREE_MINUTES_CONTENT, "");
		try {
			jsonContent = new JSONObject(earnFreeCreditsContent);
		} catch (JSONException e) {
			trackException(e);
		}
		return jsonContent;
	}

	public void setEarnFreeCreditsContent(String content) {
		storeString(EARN_FREE_MINUTES_CONTENT, content);
	}

	/**
	 * The time zone is kept as text with "0" as its default, not as an offset number.
	 */
	public String getTimeZone() {
		return _preferences.getString(TIME_ZONE, "0");
	}

	public void setTimeZone(String timezone) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(TIME_ZONE, timezone);
		editor.apply();
	}

	public String getCallTypesAvailable() {
		return _preferences.getString(CALL_TYPES_AVAILABLE, "0");
	}

	public void setCallTypesAvailable(String callTypes) {
		storeString(CALL_TYPES_AVAILABLE, callTypes);
	}

	public String getAccStatus() {
		return _preferences.getString(ACCOUNT_STATUS, "");
	}

	public void setAccStatus(String accStatus) {
		storeString(ACCOUNT_STATUS, accStatus);
	}

	public String getMostRecentCalledNumber() {
		return _preferences.getString(MOST_RECENT_CALLED_NUMBER, "");
	}

	public void setMostRecentCalledNumber(String mostRecentCalledNumber) {
		storeString(MOST_RECENT_CALLED_NUMBER, mostRecentCalledNumber);
	}

	/**
	 * Returns null both when nothing was stored and when the stored text is not a JSON object.
	 */
	public JSONObject getInviteFriendDetails() {
		JSONObject jsonInviteDetails = null;
		String inviteDetails =  _preferences.getString(INVITE_FRIEND_DETAILS, "");
		try {
			jsonInviteDetails = new JSONObject(inviteDetails);
		} catch (JSONException e) {
			trackException(e);
		}
		return jsonInviteDetails;
	}

	public void setInviteFriendDetails(String inviteFriendDetails) {
		storeString(INVITE_FRIEND_DETAILS, inviteFriendDetails);
	}

	public String getInviteFriendButtonText() {
		return _preferences.getString(INVITE_FRIEND_BUTTON_TEXT, "");
	}

	public void setInviteFriendButtonText(String inviteFriendButtonText) {
		storeString(INVITE_FRIEND_BUTTON_TEXT, inviteFriendButtonText);
	}

	public String getCurrentHash() {
		return _preferences.getString(CURRENT_HASH, "");
	}

	public void setCurrentHash(String currentHash) {
		storeString(CURRENT_HASH, currentHash);
	}

	public void setUserGoogleAdvertisingId(String id) { storeString(USER_GOOGLE_ADVERTISING_ID, id); }

	public String getUserGoogleAdvertisingId () { return _preferences.getString(USER_GOOGLE_ADVERTISING_ID, "");}

	public String getAdmobKeyMain() {
		return _preferences.getString(ADMOB_KEY_MAIN, "");
	}

	public void setAdmobKeyMain(String adUnitId) {
		storeString(ADMOB_KEY_MAIN, adUnitId);
	}

	public String getAdmobKeyInterstitial() {
		return _preferences.getString(ADMOB_KEY_INTERSTITIAL, "");
	}

	public void setAdmobKeyInterstitial(String adUnitId) {
		storeString(ADMOB_KEY_INTERSTITIAL, adUnitId);
	}

	public String getAdmobKeyBanner() {
		return _preferences.getString(ADMOB_KEY_BANNER, "");
	}

	public void setAdmobKeyBanner(String adUnitId) {
		storeString(ADMOB_KEY_BANNER, adUnitId);
	}

	public String getAdmobKeyRewarded() {
		return _preferences.getString(ADMOB_KEY_REWARDED, "");
	}

	public void setAdmobKeyRewarded(String adUnitId) {
		storeString(ADMOB_KEY_REWARDED, adUnitId);
	}

	/**
	 * Defaults to true, so the token counts as due to be sent until setSendToken(false) is
	 * applied; resetAll removes the key and brings back the true default.
	 */
	public boolean sendToken() {
		return _preferences.getBoolean(SEND_TOKEN, true);
	}

	public void setSendToken(boolean isSend) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(SEND_TOKEN, isSend);
		editor.apply();
	}

	/**
	 * Returns 0 when no user id has been stored, including right after resetAll.
	 */
	public int getUserId() {
		return _preferences.getInt(USER_ID, 0);
	}

	public void setUserId(int userId) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(USER_ID, userId);
		editor.apply();
	}

	public String getAdUserId() {
		return _preferences.getString(AD_USER_ID, "");
	}

	public void setAdUserId(String adUserId) {
		storeString(AD_USER_ID, adUserId);
	}

	public int getFyberUserId() {
		return _preferences.getInt(FYBER_USER_ID, 0);
	}

	public void setFyberUserId(int fyberUserId) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(FYBER_USER_ID, fyberUserId);
		editor.apply();
	}

	/**
	 * Stored by setAccountStatusDetails as JSON text; an empty or broken entry gives null.
	 */
	public JSONObject getAccountStatusDetails() {
		JSONObject jsonAccountDetails = null;
		String accountDetails =  _preferences.getString(ACCOUNT_STAT_DETAILS, "");
		try {
			jsonAccountDetails = new JSONObject(accountDetails);
		} catch (JSONException e) {
			trackException(e);
		}
		return jsonAccountDetails;
	}

	/**
	 * The object is turned to text before storing, so a null argument throws a
	 * NullPointerException here rather than clearing the key.
	 */
	public void setAccountStatusDetails(JSONObject accountStatusDetails) {
		String accountDetails = accountStatusDetails.toString();
		storeString(ACCOUNT_STAT_DETAILS, accountDetails);
	}

	/**
	 * Unlike the other JSON getters, a parse failure here is only printed to the stack trace and
	 * not passed to trackException; the result is still null.
	 */
	public JSONObject getAccountInviteDetails() {
		JSONObject jsonAccountDetails = null;
		String accountDetails =  _preferences.getString(ACCOUNT_INVITE_DETAILS, "");
		try {
			jsonAccountDetails = new JSONObject(accountDetails);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonAccountDetails;
	}

	/**
	 * Returns null when the set was never stored; the returned set belongs to SharedPreferences
	 * and must not be modified in place.
	 */
	public Set<String> getAccountOkNotifications() {
		return _preferences.getStringSet(USER_OK_NOTIFICATIONS,null);
	}

	public Set<String> getAccountWarningNotifications() {
		return _preferences.getStringSet(USER_WARNING_NOTIFICATIONS,null);
	}

	/**
	 * True if either set holds at least one entry; a set that is null or empty counts as having no
	 * notifications.
	 */
	public boolean hasUserNotifications() {
		Set<String> wNotifications = getAccountWarningNotifications();
		if (wNotifications != null) {
			if(wNotifications.size() > 0) {
				return true;
			}
		}
		Set<String> oNotifications = getAccountOkNotifications();
		if (oNotifications!= null) {
			if(oNotifications.size() > 0) {
				return true;
			}
		}
		return false;
	}

	public int getAppVersionCode() {
		return _preferences.getInt(APP_VERSION_CODE, 0);
	}

	public void setAppVersionCode(int versionCode) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(APP_VERSION_CODE, versionCode);
		editor.apply();
	}

	/**
	 * The stored value is text for a JSON array of three 0–255 components, for example "[255,0,0]"
	 * gives Color.rgb(255, 0, 0).
	 */
	public int getStatusLableColor() {
		int color = Color.rgb(139, 166, 186);
		// Any failure, including the empty default, a short array or a non-numeric element, keeps
		// the fallback color built from 139, 166, 186.
		try {
			String colorString = _preferences.getString(STATUS_LABEL_COLOR, "");
			JSONArray jsonArray = new JSONArray(colorString);
			color = Color.rgb(jsonArray.getInt(0), jsonArray.getInt(1), jsonArray.getInt(2));
		} catch (Exception e) {
			trackException(e);
		}
		return color;
	}

	public void setGlobalDbVersion(int version) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(GLOBAL_DB_VERSION, version);
		editor.apply();
	}

	/**
	 * Defaults to "#" followed by A to Z, 27 characters in all.
	 */
	public String getAlphabet() {
		return _preferences.getString(CONTACTS_ALPHAPET, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	public JSONObject getStatusInfo() {
		JSONObject json = null;
		String infoString = _preferences.getString(STATUS_INFO, "");
		try {
			json = new JSONObject(infoString);
		} catch (JSONException e) {
			trackException(e);
		}
		return json;
	}

	/**
	 * Defaults to true, so the hint shows until setShowDataCallHint(false) is stored; resetAll
	 * leaves this flag as it is.
	 */
	public boolean getShowDataCallHint() {
		return _preferences.getBoolean(SHOW_DATA_CALL_HINT, true);
	}

	public void setShowDataCallHint(boolean showCallHint) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(SHOW_DATA_CALL_HINT, showCallHint);
		editor.apply();
	}

	public boolean getAppsflyerEnabled() {
		return _preferences.getBoolean(APPSFLYER_ENABLED, false);
	}

	public void setAppsflyerEnabled(boolean appsflyerEnabled) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(APPSFLYER_ENABLED, appsflyerEnabled);
		editor.apply();
	}

	public boolean getShowLocalCallHint() {
		return _preferences.getBoolean(SHOW_LOCAL_CALL_HINT, true);
	}

	public void setShowLocalCallHint(boolean showCallHint) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(SHOW_LOCAL_CALL_HINT, showCallHint);
		editor.apply();
	}

	/**
	 * Defaults to the cent sign; the price format string below defaults to four decimal places.
	 */
	public String getCallCurrencySign() {
		return _preferences.getString(CALL_CURRENCY_SIGN, "¢");
	}

	public String getCallPriceFormatString() {
		return _preferences.getString(CALL_PRICE_FORMAT_STRING, "0.0000");
	}

	public void setNotifySmsReceived(boolean notifySMS) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(NOTIFY_SMS, notifySMS);
		editor.apply();
	}

	/**
	 * Stored by setSupportInfo as JSON text; with nothing stored the empty default fails to parse
	 * and null is returned.
	 */
	public JSONObject getSupportInfo() {
		JSONObject jsonSupportInfo = null;
		String supportInfo =  _preferences.getString(SUPPORT_INFO, "");
		try {
			jsonSupportInfo = new JSONObject(supportInfo);
		} catch (JSONException e) {
			trackException(e);
		}
		return jsonSupportInfo;
	}

	/**
	 * Serializes the object before storing, so a null argument throws a NullPointerException.
	 */
	public void setAccountInviteDetails(JSONObject accountInviteDetails) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(ACCOUNT_INVITE_DETAILS, accountInviteDetails.toString());
		editor.apply();
	}

	/**
	 * Replaces the whole set under the key; the notifications are never merged with the existing
	 * set.
	 */
	public void setAccountOkNotifications(Set<String> notifications) {
		SharedPreferences.Editor editor = getEditor();
		editor.putStringSet(USER_OK_NOTIFICATIONS, notifications);
		editor.apply();
	}

	public void setAccountWarningNotifications(Set<String> notifications) {
		SharedPreferences.Editor editor = getEditor();
		editor.putStringSet(USER_WARNING_NOTIFICATIONS, notifications);
		editor.apply();
	}

	public void setStatusLableColor(String color) {
		storeString(STATUS_LABEL_COLOR, color);
	}

	public void setAlphabet(String alphapet) {
		storeString(CONTACTS_ALPHAPET, alphapet);
	}

	public void setStatusInfo(String statusInfo) {
		storeString(STATUS_INFO, statusInfo);
	}

	public void setCallCurrencySign(String currencySign) {
		storeString(CALL_CURRENCY_SIGN, currencySign);
	}

	public void setCallPriceFormatString(String priceFormatString) {
		storeString(CALL_PRICE_FORMAT_STRING, priceFormatString);
	}

	public void setSupportInfo(JSONObject supportInfo) {
		storeString(SUPPORT_INFO, supportInfo.toString());
	}

	public String getLastGooglePaymentSku() {
		return _preferences.getString(LAST_GOOGLE_PAYMANT_SKU, null);
	}

	public void setLastGooglePaymentSku(String sku) {
		storeString(LAST_GOOGLE_PAYMANT_SKU, sku);
	}

	public void setTopUpUrl(String topUpUrl) {
		storeString(TOP_UP_URL, topUpUrl);
	}

	public void setOfflineCallMsg(String msg) {
		storeString(OFFLINE_CALL_MSG, msg);
	}

	public void setOfflineCallHint(String hint) {
		storeString(OFFLINE_CALL_HINT, hint);
	}

	public void setAvailableCountries(String countries) {
		storeString(AVAILABLE_COUNTRIES, countries);
	}

	public void setTransportType(String transportType) {
		storeString(TRANSPORT_TYPE, transportType);
	}

	public void setBalanceCurrency(String balanceCurrency) {
		storeString(BALANCE_CURRENCY_KEY, balanceCurrency);
	}

	/**
	 * Shared write path for string settings; passing a null value is equivalent to removing the
	 * key in SharedPreferences, so the matching getter then returns its default.
	 */
	private void storeString(String key, String value){
		SharedPreferences.Editor editor = getEditor();
		editor.putString(key, value);
		editor.apply();
	}

	public String getTopUpUrl() {
		return _preferences.getString(TOP_UP_URL, null);
	}

	/**
	 * The value is stored in seconds and defaults to 10, giving 10 * 1000 = 10000 milliseconds.
	 */
	public int getTimeOutMilis() {
		int seconds = _preferences.getInt(TIMEOUT_DELY, 10);
		// The multiplication is done in int, so stored values above 2147483 seconds wrap around to
		// a wrong result.
		return seconds * 1000;
	}

	/**
	 * Stores seconds, not milliseconds; getTimeOutMilis does the conversion on read.
	 */
	public void setTymeOutSeconds(int seconds) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(TIMEOUT_DELY, seconds);
		editor.apply();
	}

	public String getOfflineCallMsg() {
		return _preferences.getString(OFFLINE_CALL_MSG, "LOCAL CALL");
	}

	public String getOfflineCallHint() {
		return _preferences.getString(OFFLINE_CALL_HINT, "Bluee will dial a Local Number to connect you globally");
	}

	public String getTransportType() {
		return _preferences.getString(TRANSPORT_TYPE, null);
	}

	/**
	 * Builds the list from a stored JSON array of objects, each of which needs country_name,
	 * iso_code, code and prefixes as strings.
	 */
	public ArrayList<CountryItem> getAvailableCountries() {
		ArrayList<CountryItem> countries = new ArrayList<>();
		try {
			String externalNumbers = _preferences.getString(AVAILABLE_COUNTRIES, "");
			JSONArray jsonArray = new JSONArray(externalNumbers);
			for (int i = 0; i< jsonArray.length(); i++) {
				JSONObject jsonCountry = jsonArray.getJSONObject(i);
				String name = jsonCountry.getString("country_name");
				String iso = jsonCountry.getString("iso_code");
				// Strips every "+" from the dial code, so "+44" becomes "44".
				String dial = jsonCountry.getString("code").replace("+","");
				String prefixes = jsonCountry.getString("prefixes");
				countries.add(new CountryItem(iso, dial, prefixes, name));
			}
		} catch (Exception e) {
			trackException(e);
		}
		return countries;
	}

	public boolean isProfileCompleted() {
		return _preferences.getBoolean(PROFILE_COMPLETED, false);
	}

	public void setProfileCompleted(boolean profileCompleted) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(PROFILE_COMPLETED, profileCompleted);
		editor.apply();
	}

	/**
	 * With no stored value the default comes from App.getInstance().isDevByDefoult(), so that App
	 * instance must exist before this is called.
	 */
	public boolean isDeveloperBuild() {
		return _preferences.getBoolean(IS_DEVELOPER_BUILD, App.getInstance().isDevByDefoult());
	}

	public void setDeveloperBuild(boolean developerBuild) {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(IS_DEVELOPER_BUILD, developerBuild);
		editor.apply();
	}

	/**
	 * Reports the exception to AvtGoogleAnalitics with "Preferences" as the class name, so callers
	 * keep running with their fallback value.
	 */
	private static void trackException(Throwable throwable) {
		AvtGoogleAnalitics.trackException(throwable, CLASS_NAME);
	}

	/**
	 * Category 1 edits the OK notifications and 2 the warning ones; any other number removes
	 * nothing but still returns the current total.
	 */
	public int removeUserNotification(String notification, int category) {
		int notificationsSum = 0;
		if (category == 1) {
			Set<String> storedNotifications = _preferences.getStringSet(USER_OK_NOTIFICATIONS,null);
			if (storedNotifications != null) {
				// the set returned by SharedPreferences must not be modified in place
				Set<String> notifications = new HashSet<>(storedNotifications);
				Iterator<String> iter = notifications.iterator();
				while (iter.hasNext()) {
					String next = iter.next();
					// Matching uses equals on the notification text, and the loop stops at the
					// first match.
					if (notification.equals(next)) {
						iter.remove();
						break;
					}
				}
				// Writing back with apply updates the in-memory set at once, so the size read
				// below already reflects the removal.
				setAccountOkNotifications(notifications);
			}
		} else if (category == 2) {
			Set<String> storedNotifications = _preferences.getStringSet(USER_WARNING_NOTIFICATIONS,null);
			if (storedNotifications != null) {
				Set<String> notifications = new HashSet<>(storedNotifications);
				Iterator<String> iter = notifications.iterator();
				while (iter.hasNext()) {
					String next = iter.next();
					if (notification.equals(next)) {
						iter.remove();
						break;
					}
				}
				setAccountWarningNotifications(notifications);
			}
		}
		// Reads both sets again after the optional removal to count what is left.
		Set<String> okNotifications = _preferences.getStringSet(USER_OK_NOTIFICATIONS,null);
		Set<String> warningNotifications = _preferences.getStringSet(USER_WARNING_NOTIFICATIONS,null);
		// The total is computed only when both sets exist; if either was never stored, 0 is
		// returned. Example: OK {a, b}, warning {c}, removing "a" in category 1 gives 1 + 1 = 2.
		if (okNotifications != null && warningNotifications != null) {
			notificationsSum = okNotifications.size() + warningNotifications.size();
		}
		return notificationsSum;
	}

	/**
	 * Returns "--" until setBalanceCurrency stores a value; resetAll removes it, so the "--"
	 * default returns after a reset.
	 */
	public String getBalanceCurrency() {
		return _preferences.getString(BALANCE_CURRENCY_KEY, "--");
	}
}
