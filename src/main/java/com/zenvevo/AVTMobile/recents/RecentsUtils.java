package com.zenvevo.AVTMobile.recents;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.format.DateFormat;

import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.providers.RecentsContentProvider;
import com.zenvevo.AVTMobile.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
Util class oriented for the recents, for example:
-getting specific details of a recent item
 */
public class RecentsUtils {

    private static final int MINUTE = 60 * 1000;
    private static final int HOUR = MINUTE * 60;
    private static final int DAY = HOUR * 24;
    /**
     * About one week in milliseconds, 16 ms more than 7 * DAY (604800000).
     */
    private static final int WEEK = 604800016;
    private static final String CLASS_NAME = "RecentsUtils";
    /**
     * Shared SimpleDateFormat is not thread-safe; concurrent getDateObject calls can corrupt
     * parsing.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());


    /**
     * Get the time of a specific recent, the format is:
     * Minutes ago, if the recent was less than an hour ago
     * Hours ago, if less than a day passed since the recent
     * Yesterday or days ago, if less than a week passed
     * A date otherwise
     *
     * @param date A date object
     * @return A string of the time
     */
    public static String getTime(Context context, Date date) {

        Calendar currentDate = Calendar.getInstance(Locale.getDefault());
        Calendar recentDate = Calendar.getInstance(Locale.getDefault());
        // A null date leaves recentDate at now, so it reads as zero minutes ago, though the
        // fallback formats below get null.
        if (date != null) {
            recentDate.setTime(date);
        }
        long currentMillis = 0;
        long recentMillis = 0;
        long tz = 0;
        try {
            currentMillis = currentDate.getTimeInMillis();
            recentMillis = recentDate.getTimeInMillis();
            tz = TimeZone.getDefault().getOffset(currentMillis);
        } catch (IllegalArgumentException ex) {
            trackException(ex);
            return "Unknown";
        }
        // The recent time is shifted by the current zone offset before comparison. Example: offset
        // 2 h, called 3 h before now gives diff 1 h.
        final long diff = currentMillis - (recentMillis + tz);
        final int year = currentDate.get(Calendar.YEAR);
        final int yearOfCalled = recentDate.get(Calendar.YEAR);
        // Calls from an earlier calendar year always show the full date, however recent.
        if (yearOfCalled == year) {
            if (diff < HOUR) {
                // Casts diff to int before dividing; diffs beyond about 24 days overflow, but
                // these branches only see diff under WEEK. A negative diff yields negative
                // minutes.
                final int minutes = (int) diff / MINUTE;
                if (minutes == 1) {
                    return String.format(context.getString(R.string.recents_minute_ago), String.valueOf(minutes));
                } else {
                    return String.format(context.getString(R.string.recents_minutes_ago), String.valueOf(minutes));
                }

            } else if (diff < DAY) {
                final int hours = (int) diff / HOUR;
                if (hours == 1){
                    return String.format(context.getString(R.string.recents_hour_ago), String.valueOf(hours));
                }else{
                    return String.format(context.getString(R.string.recents_hours_ago), String.valueOf(hours));
                }


            } else if (diff < WEEK) {
                final int days = (int) diff / DAY;
                final int currentDay = currentDate.get(Calendar.DAY_OF_YEAR);
                final int recentDay = recentDate.get(Calendar.DAY_OF_YEAR);
                // Yesterday needs both one elapsed day and a calendar-day difference of 1;
                // otherwise the calendar-day difference is shown, e.g. 23:00 to 01:00 next day is
                // 0 elapsed days but 1 calendar day.
                if (days == 1 && currentDay - recentDay == 1) {
                    return context.getString(R.string.recents_yesterday);
                } else {
                    final int daysAgo = currentDay - recentDay;
                    return String.format(context.getString(R.string.recents_days_ago), String.valueOf(daysAgo));
                }

            } else {
                return DateFormat.format("MMMM d", date).toString();
            }
        }else{
            return DateFormat.format("MMMM d, yyyy", date).toString();

        }


    }

    /**
     * Looks up a phone number in the contacts and returns the matching contact id.
     *
     * @param context application context
     * @param phoneNumber A phone number string
     * @return long: represents the contact_id of the phone in content provider,
     * If the phone number is not part of the contacts, the returned value is: -1.
     */
    public static long tryToGetContactId(Context context, String phoneNumber) {
        final ContentResolver resolver = context.getContentResolver();
        final Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        // Stays -1 when there is no match or the lookup throws.
        long res = -1;

        try {
            final Cursor cursor = resolver.query(lookupUri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
            try {
                // A null cursor throws here and is caught below, returning -1.
                if (cursor.moveToFirst()) {
                    res = cursor.getLong(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            trackException(ex);
        }
        return res;
    }

    /**
     * update the value of the contact_id field in the RecentsEntry table
     *
     * @param context application context
     * @param row_id Id of the item in the RecentsEntry table
     * @param contact_id Id in the contacts db
     */
    public static void updateContactId(Context context, int row_id, long contact_id) {
        final ContentValues values = new ContentValues();
        values.put("contact_id", contact_id);
        // Targets a single row by appending its id to the provider uri.
        final Uri rowUri = Uri.withAppendedPath(RecentsContentProvider.CONTENT_URI, String.valueOf(row_id));
        context.getContentResolver().update(rowUri, values, null, null);
    }

    /**
     * Should get the name from a contacts table by contact id.
     *
     * @param context application context
     * @param contactId An Id of an item in contacts table
     * @return String The name of the specific contact item, or null if none was found
     */
    public static String getContactNameById(Context context, String contactId) {
        String contactName = null;
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            final String nameColumn;
            // Honeycomb and later use the primary display name column.
            if (Utils.hasHoneycomb()) {
                nameColumn = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY;
            } else {
                nameColumn = ContactsContract.Contacts.DISPLAY_NAME;
            }
            final Cursor cursor = contentResolver
                    .query(ContactsContract.Contacts.CONTENT_URI, new String[]{nameColumn},
                            ContactsContract.CommonDataKinds.Phone._ID + " = ?", new String[]{contactId}, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    contactName = cursor.getString(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } catch (Exception ex) {
            trackException(ex);
        }
        return contactName;
    }

    /**
     * Returns null when the string does not match yyyy-MM-dd HH:mm:ss or is null; the error is
     * tracked.
     */
    public static Date getDateObject(String date) {
        Date dateObject = null;
        try {
            dateObject = dateFormat.parse(date);
        } catch (Exception e) {
            trackException(e);
        }
        return dateObject;
    }

    private static void trackException(Throwable ex) {
        AvtGoogleAnalitics.trackException(ex, CLASS_NAME);

    }
}
