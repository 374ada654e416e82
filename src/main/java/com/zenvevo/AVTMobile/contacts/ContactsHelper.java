/*
 * Static helpers that read the device contacts provider and the app's area-code content provider,
 * and open the system insert-or-edit contact screen. The two code lookups turn a phone number into
 * its leading-digit prefixes, longest first, and ask the area-code provider for any that match.
 * Each query closes its cursor in a finally block. Caught failures are reported through
 * trackException and turned into a fallback result (an empty string, null or -1) instead of being
 * thrown.
 */
package com.zenvevo.AVTMobile.contacts;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.classes.AvtPhoneNumber;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.providers.AreaCodesContentProvider;

public class ContactsHelper {

    private static final String TAG = "ContactsHelper";

    /**
     * Cuts the code to at most maxCcLenght characters, then lists its prefixes from longest to
     * shortest, joined by commas. For example "4412" with a limit of 3 becomes "441" and yields
     * "441,44,4"; an empty code yields an empty string.
     */
    public static String getQueryCodes(String isoCode, int maxCcLenght) {
        if(isoCode.length() >= maxCcLenght) {
            isoCode = isoCode.substring(0, maxCcLenght);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = isoCode.length() - 1; i >= 0; i--) {
            for (int j = 0; j <= i; j++) {
                sb.append(isoCode.charAt(j));
            }
            if (i != 0)
                sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Returns the first email address stored for the contact, or an empty string when it has none
     * or the query fails. No sort order is given, so with several addresses the provider's row
     * order decides which one is returned.
     */
    public static String getEmailFromId(String contactID, ContentResolver cr) {
        String email = "";
        Cursor emailCursor = null;
        try {
            emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.DATA},
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactID}, null);
            if (emailCursor.moveToFirst()) {
                email = emailCursor.getString(emailCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            }
        } catch (Exception e) {
            trackException(e);
        } finally {
            if (emailCursor != null) {
                emailCursor.close();
            }
        }

        return email;
    }

    /**
     * Runs the raw number through getCleanValue and then getCCfromCleanedNumber, which also
     * applies getCleanFilteredValue, so both cleaning steps are used.
     */
    public static String getCCfromNumber(String phoneNumber) {
        String number = AvtPhoneNumber.getCleanValue(phoneNumber);
        return getCCfromCleanedNumber(number);

    }

    /**
     * Returns the longest prefix of the number, up to 12 digits, that exists as a cc in the
     * area-code provider, or null when none matches or the query fails.
     */
    public static String getCCfromCleanedNumber(String phoneNumber) {

        String number = AvtPhoneNumber.getCleanFilteredValue(phoneNumber);
        if (number.length() >= 12) {
            number = number.substring(0, 12);
        }

        String[] queries = new String[number.length()];
        StringBuilder ciSelectVariants = new StringBuilder();

        // iterate from end of phone number till begin removing last digit till
        // reach one digit
        for (int i = 0, l = number.length(); i < l; i++) {
            // For "380501234567" this fills queries with "380501234567", "38050123456" and so on
            // down to "3", and builds twelve ? placeholders to match.
            queries[i] = number.substring(0, number.length() - i);
            if (i == 0) {
                ciSelectVariants.append("?");
            } else {
                ciSelectVariants.append(",?");
            }
        }

        Cursor cursorCountries = null;
        try {
            // Every candidate is a prefix of the same digit string, so a descending sort on cc
            // puts the longest matching prefix first, and only that first row is read.
            cursorCountries = App.getInstance().getContentResolver()
                    .query(AreaCodesContentProvider.CONTENT_URI, new String[]{"cc"},
                            "cc IN (" + ciSelectVariants + ")",
                            queries, "cc DESC");
            if (cursorCountries != null && cursorCountries.moveToFirst()) {
                return cursorCountries.getString(0);
            }
        } catch (Exception e) {
            trackException(e);
        } finally {
            if (cursorCountries != null) {
                cursorCountries.close();
            }
        }

        return null;
    }

    /**
     * Works like getCCfromCleanedNumber, but it uses the number exactly as given with no cleaning,
     * queries through the caller's context, and returns the matching row's country_id instead of
     * its cc. It returns null on no match or failure.
     */
    public static String getCounutryIsoCodeFromNumber(Context context, String phoneNumber) {
        if (phoneNumber.length() >= 12) {
            phoneNumber = phoneNumber.substring(0, 12);
        }

        String[] queries = new String[phoneNumber.length()];
        StringBuilder ciSelectVariants = new StringBuilder();

        // iterate from end of phone number till begin removing last digit till
        // reach one digit
        for (int i = 0, l = phoneNumber.length(); i < l; i++) {
            queries[i] = phoneNumber.substring(0, phoneNumber.length() - i);
            if (i == 0) {
                ciSelectVariants.append("?");
            } else {
                ciSelectVariants.append(",?");
            }
        }

        Cursor cursorCountries = null;
        try {
            cursorCountries = context.getContentResolver()
                    .query(AreaCodesContentProvider.CONTENT_URI, new String[]{"country_id"},
                            "cc IN (" + ciSelectVariants + ")",
                            queries, "cc DESC");
            if (cursorCountries != null && cursorCountries.moveToFirst()) {
                return cursorCountries.getString(0);
            }
        } catch (Exception e) {
            trackException(e);
        } finally {
            if (cursorCountries != null) {
                cursorCountries.close();
            }
        }

        return null;
    }

    /**
     * Returns the Phone.TYPE of the first phone row stored for the contact. It returns -1 for a
     * null id, for a contact with no phone rows, or for a failed query.
     */
    public static int getPhoneNumberTypeIndex(String contactID) {
        if (contactID == null) {
            return -1;
        }
        Cursor cursorPhoneId = null;
        try {
            cursorPhoneId = App.getInstance().getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Phone.TYPE},
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{contactID}, null);
            if (cursorPhoneId.moveToFirst()) {
                return cursorPhoneId.getInt(cursorPhoneId
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            }
        } catch (Exception e) {
            trackException(e);
        } finally {
            if (cursorPhoneId != null) {
                cursorPhoneId.close();
            }
        }

        return -1;
    }

    /************************
     * Add number as a contact
     *******************************************/
    public static void addAsContactConfirmed(final Context context, final String number) {
        // ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing contact
        // or create a new one, with the number pre-filled as its phone.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        // Set up the intent and start the activity.
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the intent, the user sees a short toast and the exception is
            // reported, instead of it reaching the caller.
            Toast.makeText(context, R.string.toast_cannot_perform, Toast.LENGTH_SHORT).show();
            trackException(e);
        }
    }

    private static void trackException(Throwable e) {
        AvtGoogleAnalitics.trackException(e, TAG);
    }
}
