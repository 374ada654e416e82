// Plain stand-in for the SIP SDK: its database (SIP accounts, call log, text messages) as a ContentProvider over SQLite.
package org.welrivel.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * URIs are content://<authority>/<table> and content://<authority>/<table>/<id>, with the tables
 * accounts, calllogs and messages (see SipManager.initializeSipManagerAuthority).
 */
public class DBProvider extends ContentProvider {
    public static final String[] ACCOUNT_FULL_PROJECTION = {
            "_id", "acc_id", "reg_uri", "username", "password", "transport"};

    private static final List<String> TABLES = Arrays.asList("accounts", "calllogs", "messages");

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "welrivel_sdk.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, acc_id TEXT,"
                        + " reg_uri TEXT, username TEXT, password TEXT, transport INTEGER)");
                db.execSQL("CREATE TABLE calllogs (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                        + " date INTEGER, duration INTEGER, type INTEGER, account_id TEXT, status_code INTEGER,"
                        + " status_text TEXT, is_local_hangup INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT,"
                        + " full_sender TEXT, receiver TEXT, contact TEXT, body TEXT, date INTEGER,"
                        + " read INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (!TABLES.contains(table)) throw new IllegalArgumentException("Unknown URI " + uri);
        return table;
    }

    private static boolean hasId(Uri uri) {
        return uri.getPathSegments().size() > 1;
    }

    /** For an id URI the id is added to the selection as a parameter. */
    private static String where(Uri uri, String selection) {
        if (!hasId(uri)) return selection;
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!hasId(uri)) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (n > 0) System.arraycopy(selectionArgs, 0, args, 1, n);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return (hasId(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + "vnd.welrivel." + table(uri);
    }
}
