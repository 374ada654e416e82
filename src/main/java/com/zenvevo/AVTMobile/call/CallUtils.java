/*
 * Starts outgoing calls and formats per-minute call rates. callNumber keeps only the digits and
 * passes them, with the call options, to PrepareCallActivity under request code 748. makeLocalCall
 * dials through the system call handler and attaches a CallStateListener. makeDataCall opens
 * DataCallActivity under request code 823. Both first record the number in the recents provider,
 * removing any older row for it, and both send a local call-started broadcast afterwards. The
 * class also holds a contact insert-or-update helper and a number validity check.
 */
package com.zenvevo.AVTMobile.call;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.Preferences;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.classes.AvtPhoneNumber;
import com.zenvevo.AVTMobile.contacts.ContactsHelper;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.providers.RecentsContentProvider;
import com.zenvevo.AVTMobile.utils.AVTConstants;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public final class CallUtils implements AVTConstants {

	/**
	 * Tag passed with every exception this class reports to analytics.
	 */
	private static final String CLASS_NAME = "CallUtils";
	/**
	 * Action of the local broadcast sent after a call is started; receivers must register with
	 * LocalBroadcastManager using this action.
	 */
	public static final String CALL_STARTED_INTENT_FILTER = "call_started_intent_filter";

	/**
	 * Looks up the contact whose display name equals the calling_via_avt_contact string. If one
	 * exists, its phone rows of desiredNumberType get phoneNo. Otherwise a raw contact named
	 * contactName is inserted with phoneNo stored as both mobile and other. The whole batch is
	 * applied at once, and failures are reported, not thrown.
	 */
	static void createOrUpdateContact(String contactName, String phoneNo,
			int desiredNumberType, Context context) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		int contactId = getContactIdByName(
				context.getString(R.string.calling_via_avt_contact), context);

		// The two ? placeholders take, in order, the contact id and the phone type from params.
		String where = ContactsContract.Data.CONTACT_ID + "=?" + " AND " 
               + ContactsContract.Data.MIMETYPE + "='" 
               + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" + " AND " 
               + ContactsContract.CommonDataKinds.Phone.TYPE + "=?";
		String[] params = new String[] {String.valueOf(contactId), String.valueOf(desiredNumberType)};
		
		// -1 is getContactIdByName's value for no match or a failed query.
		if(contactId != -1)
		{
			ops.add(ContentProviderOperation
	                       .newUpdate(ContactsContract.Data.CONTENT_URI)
	                       .withSelection(where, params)
	                       .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNo)
	                       .build());			
		}		
		else
		{
			
			//insert and add data to contacts list
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
					.build());
			
			// Back-reference index 0 fills RAW_CONTACT_ID with the id of the raw contact inserted
			// by the first operation, so that insert must stay first in ops.
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
							contactName).build());
			
			// mobile phone number
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
							phoneNo)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					.build());
			
			// same number stored again with the "other" type
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
							phoneNo)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
					.build());

		}

		// applyBatch runs every queued operation in a single call to the contacts provider.
		try {
			context.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			trackException(e);
		}
	}

	/**
	 * Returns the _ID of the first contact whose display name exactly equals contactName, or -1
	 * when nothing matches or the query throws. The LIMIT 1 appended to the sort order caps the
	 * result at one row.
	 */
	private static int getContactIdByName(String contactName, Context context) {

		int contactId = -1;
		Cursor contactLookup = null;
		ContentResolver cr = context.getContentResolver();

		try {

			String where = ContactsContract.Contacts.DISPLAY_NAME
					+ "= ?";
			String[] params = new String[] { contactName };

			contactLookup = cr.query(
					ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID }, where,
					params,
					ContactsContract.Contacts.DISPLAY_NAME
							+ " DESC LIMIT 1");

			if (contactLookup != null && contactLookup.moveToFirst())
				contactId = contactLookup.getInt(0);

		} catch (Exception e) {
			trackException(e);
		} finally {
			// Errors from close are swallowed so they cannot replace the id already found.
			if (contactLookup != null)
				try {
					contactLookup.close();
				} catch (Throwable th) {
				}
		}

		return contactId;
	}

	/**
	 * Accepts only lengths 8 through 20 inclusive and no * or # characters; for example, a 7-digit
	 * string fails, and an 8-digit one passes. When showInternationalAlert is true, the result is
	 * instead AvtPhoneNumber's international check. number must not be null.
	 */
	static boolean isValidNumber(String number, boolean showInternationalAlert) {
		if (number.length() < 8 || number.length() > 20)
			return false;
		if (number.contains("*") || number.contains("#"))
			return false;
			
		if (showInternationalAlert)
			return new AvtPhoneNumber(number).isInternational();
				
		return true;
	}

	/**
	 * Records the call in recents, then registers a listener that finishes act once the call ends,
	 * then dials regNum, not number.
	 */
	static void makeLocalCall(Activity act, boolean isOfflineCall,
			String number, String countryName, String contactId,
			String regNum, String iso2,String dest) {

		// add the new call to the recent list
		addToRecents(act.getApplicationContext(), isOfflineCall, number,
				countryName, contactId, iso2,dest);

		CallStateListener callStateListener = new CallStateListener();
		callStateListener.setActivity(act);
		TelephonyManager telephonyManager = (TelephonyManager) act
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(callStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ regNum));

		PackageManager pm = App.getInstance().getPackageManager();
		List<ResolveInfo> lst = pm.queryIntentActivities(callIntent, PackageManager.MATCH_DEFAULT_ONLY);
		// The first activity that can handle ACTION_CALL is pinned as the intent's target; at
		// least one handler must exist, or get(0) throws.
		ResolveInfo ri = lst.get(0);
		ActivityInfo ai = ri.activityInfo;
		ComponentName name = new ComponentName(ai.packageName, ai.name);
		callIntent.setComponent(name);
		
		act.startActivity(callIntent);
		// Sent only after startActivity returns without throwing.
		sendCallStartedBroadcast();
	}

	/**
	 * Passes the call details to DataCallActivity, records the call in recents, and starts it for
	 * result under request code 823.
	 */
	static void makeDataCall(Activity act, boolean isOfflineCall,
			String number, String countryName, String contactId,
			String name, String iso2,String dest) {
		Intent intent = new Intent(act, DataCallActivity.class);
		
		intent.putExtra("com.avtmobile.data_call_dial_after_register", true);
		intent.putExtra("com.avtmobile.call_contact_name", name);
		intent.putExtra("com.avtmobile.call_number", number);
		// The literal "null" is skipped because callNumber turns a null id into that string with
		// String.valueOf.
		if(contactId != null && !contactId.equals("null"))
			try
			{
				// A non-numeric id throws NumberFormatException, which is reported; the activity
				// still starts, just without the id extra.
				intent.putExtra("com.avtmobile.call_contact_id",Long.valueOf(contactId));
			}catch (Exception e) {
				trackException(e);
			}
		
		addToRecents(act.getApplicationContext(), isOfflineCall, number,
				countryName, contactId, iso2, dest);

		act.startActivityForResult(intent, 823);
		sendCallStartedBroadcast();
	}
	
	private static void sendCallStartedBroadcast() {
		Intent i = new Intent(CallUtils.CALL_STARTED_INTENT_FILTER);
		LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(i);
	}

	/**
	 * Saves number as the most recently called number. It then stores a recents row keyed by "+"
	 * plus the clean value, after deleting earlier rows with that key so each number is listed
	 * once.
	 */
	private static void addToRecents(Context context, boolean isOfflineCall,
			String number, String countryName, String contactId, String iso2,String dest) {
		// remember the most recently called number
		App.getInstance().getPreferences().setMostRecentCalledNumber(number);

		// save the call to the recent list
		ContentValues values = new ContentValues();
		String cleanTel = AvtPhoneNumber.getCleanValue(number);
		// Same "+"-prefixed form that deleteExistingRecent compares against, so the lookup and the
		// insert agree.
		String numericTel = "+" + cleanTel;
		deleteExistingRecent(context, numericTel);

		values.put("phone", numericTel);
		values.put("country_code", countryName);
		values.put("price", ContactsHelper.getCCfromCleanedNumber(cleanTel));
		values.put("contact_id", contactId);
		values.put("offline_call", isOfflineCall?1:0);
		values.put("call_iso_code", iso2);
		values.put("call_destination", dest);

		context.getContentResolver().insert(RecentsContentProvider.CONTENT_URI, values);
	}

	/**
	 * Reads every recents row and deletes, by _id, each row whose phone exactly equals number.
	 * Errors are reported to analytics and do not stop the caller's insert.
	 */
	private static void deleteExistingRecent(Context context, String number) {
		Cursor recents = null;
		try {
			String[] projection = { "_id", "phone" };
			recents = context.getContentResolver().query(RecentsContentProvider.CONTENT_URI,
					projection, null, null, null);
			if (recents != null) {
				while (recents.moveToNext()) {
					int id = recents.getInt(0);
					String phone = recents.getString(1);

					if (number.equals(phone)) {
						// delete from recents
						Uri deleteUri = ContentUris.withAppendedId(
								RecentsContentProvider.CONTENT_URI, id);
						context.getContentResolver().delete(deleteUri, null,
								null);
					}
				}
			}
		} catch (Exception e) {
			trackException(e);
		} finally {
			if (recents != null)
				try {
					recents.close();
				} catch (Throwable th) {
				}
		}

	}

	/**
	 * Same as the full overload with no contact name or id.
	 */
	public static void callNumber(Activity act, CharSequence cs,
			int callMedium, boolean checkInternational) {
		callNumber(act, cs, callMedium, checkInternational, null, null);
	}

	public static void callNumber(Activity act, CharSequence cs,
			int callMedium, boolean checkInternational, String contactName,
			String contactId) {
		// A null or empty number does nothing and starts no activity.
		if ((cs != null) && (cs.length() != 0)) {
			cs = AvtPhoneNumber.filterDigits(cs.toString());

			Bundle bundle = new Bundle();
			bundle.putString("com.avtmobile.call_number", cs.toString());
			bundle.putBoolean("com.avtmobile.check_international", checkInternational);
			bundle.putInt("com.avtmobile.call_type", callMedium);
			bundle.putString("com.avtmobile.call_contact_name", contactName);
			// A null contactId becomes the string "null" here.
			bundle.putString("com.avtmobile.call_contact_id", String.valueOf(contactId));

			Intent prepareCallActivity = new Intent(act,
					PrepareCallActivity.class);
			prepareCallActivity.putExtras(bundle);
			// 748 is the request code under which the caller receives PrepareCallActivity's
			// result.
			act.startActivityForResult(prepareCallActivity,
					748);
		}
	}

	/**
	 * Returns null for a negative rate. Otherwise it returns the currency sign, the rate formatted
	 * with the stored price pattern, and "/m"; zero is formatted like any other rate.
	 */
	public static String getCallRateString(double rate) {

		if (rate < 0)
			return null;

		Preferences prefs = App.getInstance().getPreferences();

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		// Forcing '.' keeps the decimal separator fixed whatever the device locale's default
		// separator is.
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat currencyFormatter = new DecimalFormat(
				prefs.getCallPriceFormatString(), otherSymbols);
		return String.format("%s%s/m", prefs.getCallCurrencySign(),
				currencyFormatter.format(rate));
	}

	public static Spanned getCallRateSpanned(double rate) {

		if (rate < 0)
			return null;

		Preferences prefs = App.getInstance().getPreferences();

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat currencyFormatter = new DecimalFormat(
				prefs.getCallPriceFormatString(), otherSymbols);

		// The 0x00FFFFFF mask drops the alpha byte, leaving only RGB digits for the HTML font
		// color.
		String colorCode1 = Integer
				.toHexString(App
						.getInstance()
						.getResources()
						.getColor(R.color.text_light_bright_blue) & 0x00FFFFFF);
		String colorCode2 = Integer.toHexString(App.getInstance()
				.getResources().getColor(R.color.text_light_blue_2) & 0x00FFFFFF);
		// Sign and amount are wrapped in the first color and "/m" in the second; Html.fromHtml
		// turns the font tags into styled spans.
		return Html.fromHtml(String.format(
				"<font color=\"#%s\">%s%s</font><font color=\"#%s\">/m</font>",
				colorCode1, prefs.getCallCurrencySign(),
				currencyFormatter.format(rate), colorCode2));

	}

	/**
	 * Reports under CLASS_NAME and does not rethrow, so callers carry on after a failure.
	 */
	private static void trackException(Throwable e) {
		AvtGoogleAnalitics.trackException(e, CLASS_NAME);
	}
}
