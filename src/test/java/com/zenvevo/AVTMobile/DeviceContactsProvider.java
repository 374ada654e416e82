/*
 * Serves the contacts provider's URIs from an in-memory SQLite database with a contacts table and
 * a data table of phone rows. install registers it through Robolectric, which runs onCreate to
 * build the tables, and returns the instance on which tests call add to seed contacts. query picks
 * the table and filter from the URI's first path segment and ties each cursor to the contacts URI
 * that add notifies, so observing loaders reload. Resolver writes leave the data as it is: insert
 * throws, delete and update return 0.
 */
package com.zenvevo.AVTMobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The phone's address book in tests: a small in-memory stand-in for the system contacts provider
 * (authority com.android.contacts) answering the queries the app makes: contacts, name filter,
 * phones, e-mails and phone lookup. Photos: none.
 */
public class DeviceContactsProvider extends ContentProvider {

    /**
     * Set only in onCreate, so add works only on an instance set up through install.
     */
    private SQLiteDatabase db;

    public static DeviceContactsProvider install() {
        return Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with these phone numbers (mobile) and returns its id. */
    public long add(String name, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("has_phone_number", numbers.length > 0 ? 1 : 0);
        // The autoincrement row id doubles as the contact_id of its phone rows; the first contact
        // added gets 1.
        long id = db.insert("contacts", null, contact);
        for (String number : numbers) {
            // Each number becomes its own data row of the phone type, marked mobile and carrying
            // the name, so phone queries can show it without a join.
            ContentValues phone = new ContentValues();
            phone.put("contact_id", id);
            phone.put("mimetype", Phone.CONTENT_ITEM_TYPE);
            phone.put("data1", number);
            phone.put("data2", Phone.TYPE_MOBILE);
            phone.put("display_name", name);
            db.insert("data", null, phone);
        }
        // Notified once after all rows exist, so observers reload with the contact and its numbers
        // together.
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return id;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " has_phone_number INTEGER, photo_id TEXT, photo_file_id TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 INTEGER, display_name TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        if (path.get(0).equals("contacts")) {
            if (path.size() > 2 && !path.get(1).equals("filter")) {
                return new MatrixCursor(projection); // contacts/<id>/photo: no photos
            }
            builder.setTables("contacts");
            if (path.size() > 2) {
                String name = path.get(2);
                // Matches the name at the start of the display name or of any later word: "Le"
                // finds "Lena Park" and "Sam Lee".
                builder.appendWhere("(display_name LIKE " + DatabaseUtils.sqlEscapeString(name + "%")
                        + " OR display_name LIKE " + DatabaseUtils.sqlEscapeString("% " + name + "%") + ")");
            }
        } else if (path.get(0).equals("data")) {
            builder.setTables("data");
            // data/emails selects the e-mail type and any other data path the phone type; add
            // writes only phone rows, so e-mail queries come back empty.
            String type = path.get(1).equals("emails") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE;
            builder.appendWhere("mimetype = " + DatabaseUtils.sqlEscapeString(type));
        } else if (path.get(0).equals("phone_lookup")) {
            return lookup(path.get(1));
        } else {
            return null;
        }
        // The collation clause is cut from the order, so "display_name COLLATE LOCALIZED ASC" runs
        // as "display_name  ASC".
        String order = sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "");
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, order);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI);
        return cursor;
    }

    /** The contact whose number has the same last nine digits. */
    private Cursor lookup(String number) {
        MatrixCursor result = new MatrixCursor(new String[]{"_id"});
        // Numbers are compared on their last nine digits: "+44 7700 900123" and "07700 900123"
        // both reduce to "700900123" and match.
        String wanted = lastDigits(number);
        try (Cursor phones = db.rawQuery("SELECT contact_id, data1 FROM data WHERE mimetype = ?",
                new String[]{Phone.CONTENT_ITEM_TYPE})) {
            while (phones.moveToNext()) {
                if (lastDigits(phones.getString(1)).equals(wanted)) {
                    result.addRow(new Object[]{phones.getLong(0)});
                    // The first matching row wins, so the cursor holds at most one id, and none
                    // when nothing matches.
                    break;
                }
            }
        }
        return result;
    }

    private static String lastDigits(String number) {
        String digits = number.replaceAll("\\D", "");
        // Every non-digit is dropped first; numbers of nine digits or fewer are compared whole.
        return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Seeding goes through add, which also sends the change notification.
        throw new UnsupportedOperationException("tests add contacts with add()");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
