/*
 * Gives URI-based access to the recents table of RecentsDb. A static UriMatcher sorts each URI
 * into the whole table or a single row by numeric id, and query, insert, delete and update branch
 * on that code. onCreate builds the database helper before any other call. Each successful write
 * notifies observers of the URI, so cursors registered by query can refresh. Only query catches
 * SQLiteException; the write methods let it reach the caller.
 */
package com.zenvevo.AVTMobile.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.zenvevo.AVTMobile.db.RecentsDb;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;

import java.util.Arrays;
import java.util.HashSet;

public class RecentsContentProvider extends ContentProvider {

    private static final String CLASS_NAME = "RecentsContentProvider";

    /**
     * Must match the registered authority; CONTENT_URI and both matcher patterns derive from it.
     */
    private static final String AUTHORITY = "com.zenvevo.AVTMobile.providers.recents";

    private static final String BASE_PATH = "recents";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    private static final int LIST = 1;
    private static final int LIST_ID = 2;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, LIST);
        // # matches only digits, so the id segment read in LIST_ID branches is numeric; for
        // example, recents/15 yields 15.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", LIST_ID);
    }

    /**
     * Assigned in onCreate and shared by all data methods.
     */
    private RecentsDb _db;

    @Override
    public boolean onCreate() {
        _db = new RecentsDb(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // check if the caller has requested a column that does not exist
        checkColumns(projection);
        queryBuilder.setTables("recents");

        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case LIST:
                break;
            case LIST_ID:
                // appendWhere adds the id filter, which SQLiteQueryBuilder ANDs with any caller
                // selection.
                queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown RECENTS_URI: " + uri);
        }

        Cursor cursor = null;
        try {
            SQLiteDatabase db = _db.getWritableDatabase();

            // On SQLiteException the catch reports it, and the method returns null instead of a
            // cursor.
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

            // make sure that potential listeners are getting notified
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        catch (SQLiteException ex) {
            trackException(ex);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing in this method catches SQLiteException, so database errors reach the caller.
        SQLiteDatabase sqlDB = _db.getWritableDatabase();
        int uriType = sURIMatcher.match(uri);

        long id;
        switch (uriType) {
            case LIST:
                // insert returns -1 on failure; no row was added, so null is returned.
                id = sqlDB.insert("recents", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown RECENTS_URI: " + uri);
        }
        if (id == -1) {
            return null;
        }

        // Notifies observers of an added row, without the null-context check used in the rates
        // provider.
        getContext().getContentResolver().notifyChange(uri, null);

        // The new row's URI is CONTENT_URI plus the row id; for example, id 9 gives recents/9.
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase sqlDB = _db.getWritableDatabase();
        int rowsDeleted;
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case LIST:
                rowsDeleted = sqlDB.delete("recents", selection,
                        selectionArgs);

                break;
            case LIST_ID:
                String id = uri.getLastPathSegment();
                // Without a caller selection only the id filter is used; otherwise it becomes
                // "_id=<id> and (<selection>)", with selectionArgs bound to the caller's
                // placeholders.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("recents",
                            "_id" + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete("recents",
                            "_id" + "=" + id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown RECENTS_URI: " + uri);
        }

        // Observers are notified even when zero rows were deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB = _db.getWritableDatabase();
        int rowsUpdated;
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case LIST:
                rowsUpdated = sqlDB.update("recents",
                        values,
                        selection,
                        selectionArgs);

                break;
            case LIST_ID:
                String id = uri.getLastPathSegment();
                // Combines the id filter with the caller's selection the same way as delete.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("recents",
                            values,
                            "_id" + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("recents",
                            values,
                            "_id" + "=" + id
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown RECENTS_URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return rowsUpdated;
    }

    private void checkColumns(String[] projection) {

        // The columns checkColumns accepts; query rejects any column not listed here.
        String[] available = { "price", "country_code",
                "phone", "date_called", "_id",
                "contact_id", "offline_call",
                "call_iso_code", "call_destination" };

        // A null projection returns every column; otherwise any name outside the list throws, so
        // {"phone","cc"} fails on cc.
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));

            // check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    private static void trackException(Throwable ex) {
        // Reports the exception to analytics under CLASS_NAME.
        AvtGoogleAnalitics.trackException(ex, RecentsContentProvider.CLASS_NAME);
    }
}
