/*
 * Exposes the rates table of AreaCodesDb through the content-provider interface, so other
 * components read and write area-code rows by URI. The static UriMatcher sorts each URI into
 * either the whole table or one row by numeric id, and query, insert, delete and update branch on
 * that code. Any other URI throws IllegalArgumentException. The database helper is created in
 * onCreate, before any data method runs, and successful changes notify observers of the URI when a
 * context is available. query, insert, delete and update catch SQLiteException, report it through
 * trackException and return a null or zero result, while bulkInsert lets errors propagate.
 */
package com.zenvevo.AVTMobile.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zenvevo.AVTMobile.db.AreaCodesDb;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;

import java.util.Arrays;
import java.util.HashSet;

public class AreaCodesContentProvider extends ContentProvider {

    private static final String TAG = "AreaCodesContentProvider";

    /**
     * Must match the authority the provider is registered under; CONTENT_URI and both matcher
     * patterns are built from it.
     */
    private static final String AUTHORITY = "com.zenvevo.AVTMobile.providers.rates";

    private static final String BASE_PATH = "rates";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
    /**
     * Codes returned by sURIMatcher: LIST for the bare rates path, LIST_ID for rates followed by a
     * numeric segment.
     */
    private static final int LIST = 1;
    private static final int LIST_ID = 2;

    /**
     * Name a caller passes to call() to run AreaCodesDb.deleteOldDatabase.
     */
    public static final String DELETE_OLD_DATABASE_METHOD = "deleteOldDatabase";

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, LIST);
        // The # wildcard matches only a numeric segment, so in LIST_ID branches getLastPathSegment
        // is digits; for example, rates/42 yields 42.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", LIST_ID);
    }

    /**
     * Set in onCreate and read by every data method.
     */
    private AreaCodesDb _db;

    @Override
    public Bundle call (String method, String request, Bundle args) {
        // Any other method name is ignored, and the result is null in all cases.
        if (DELETE_OLD_DATABASE_METHOD.equals(method)) {
            deleteOldDatabase();
        }
        return null;
    }

    private void deleteOldDatabase() {
        _db.deleteOldDatabase(getContext());
    }

    @Override
    public boolean onCreate() {
        // Only creates the helper; each data method requests the database itself later.
        initDb();
        return true;
    }

    private void initDb() {
        _db = new AreaCodesDb(getContext());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // check if the caller has requested a column that does not exist
        checkColumns(projection);
        queryBuilder.setTables("rates");

        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case LIST:
                break;
            case LIST_ID:
                // Restricts the query to the row whose _id is the numeric last segment;
                // SQLiteQueryBuilder ANDs this with any caller selection.
                queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown RECENT_URI: " + uri);
        }


        Cursor cursor = null;
        try {
            Context context = getContext();
            // Uses the writable database even for reads; if SQLite fails, the catch below leaves
            // cursor null and the caller receives null.
            cursor = queryBuilder.query(_db.getWritableDatabase(), projection,
                    selection, selectionArgs, null, null, sortOrder);
            // make sure that potential listeners are getting notified
            if (context != null) {
                // Registering the URI lets the cursor refresh when insert, update or delete later
                // call notifyChange on it.
                cursor.setNotificationUri(context.getContentResolver(), uri);
            }
        }
        catch (SQLiteException e) {
            trackException(e);
            Log.d("AreaCodesDb", "SQL LITE EXCEPTION !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays -1 if the insert throws, as sqlDB.insert returns on its own failure; a failed insert
        // then returns null.
        long id = -1;
        try {
            Context context = getContext();
            SQLiteDatabase sqlDB = _db.getWritableDatabase();
            int uriType = sURIMatcher.match(uri);
            switch (uriType) {
                case LIST:
                    id = sqlDB.insert("rates", null, values);
                    if (context != null) {
                        context.getContentResolver().notifyChange(uri, null);
                    }
                    break;
                default:
                    // An unknown URI throws IllegalArgumentException, which the SQLiteException
                    // catch does not handle.
                    throw new IllegalArgumentException("Unknown RECENT_URI: " + uri);
            }
        }
        catch (SQLiteException e) {
            trackException(e);
        }

        return id == -1 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) throws SQLException, IllegalArgumentException {
        // There is no catch here, so database errors reach the caller, unlike in the other write
        // methods.
        SQLiteDatabase sqlDB = _db.getWritableDatabase();
        int uriType = sURIMatcher.match(uri);
        int numberUpdated = 0;
        switch (uriType) {
            case LIST:
                Context context = getContext();
                sqlDB.beginTransaction();
                try {
                    // insertOrThrow throws on the first failing row, so setTransactionSuccessful
                    // is skipped and endTransaction rolls back the whole batch. If the second of
                    // three rows fails, none are kept and the exception propagates.
                    for (ContentValues cv : values) {
                        sqlDB.insertOrThrow("rates", null, cv);
                        numberUpdated++;
                    }
                    sqlDB.setTransactionSuccessful();
                } finally {
                    sqlDB.endTransaction();
                }
                if (context != null) {
                    // Observers are notified only after a successful batch, once endTransaction
                    // has committed it.
                    context.getContentResolver().notifyChange(uri, null);
                }

                break;
            default:
                throw new IllegalArgumentException("Unknown RECENT_URI: " + uri);
        }
        // Equals the number of rows in the committed batch; an empty array commits nothing, still
        // notifies observers and returns 0.
        return numberUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int rowsDeleted = 0;
        try {
            SQLiteDatabase sqlDB = _db.getWritableDatabase();
            int uriType = sURIMatcher.match(uri);
            Context context = getContext();
            switch (uriType) {
                case LIST:
                    rowsDeleted = sqlDB.delete("rates", selection,
                            selectionArgs);
                    break;
                case LIST_ID:
                    String id = uri.getLastPathSegment();
                    // With no caller selection only the id filter applies; otherwise the id filter
                    // is ANDed with the selection in parentheses, so id 7 and "cc=?" give "_id=7
                    // and (cc=?)".
                    if (TextUtils.isEmpty(selection)) {
                        rowsDeleted = sqlDB.delete("rates",
                                "_id" + "=" + id,
                                null);
                    } else {
                        rowsDeleted = sqlDB.delete("rates",
                                "_id" + "=" + id
                                        + " and (" + selection + ")",
                                selectionArgs);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown RECENT_URI: " + uri);
            }
            // Observers are notified even when no row matched.
            if (context != null) {
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        catch (SQLiteException e) {
            trackException(e);
        }

        // Stays 0 if a SQLiteException was caught.
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int rowsUpdated = 0;
        try {
            SQLiteDatabase sqlDB = _db.getWritableDatabase();
            int uriType = sURIMatcher.match(uri);
            Context context = getContext();
            switch (uriType) {
                case LIST:
                    rowsUpdated = sqlDB.update("rates",
                            values,
                            selection,
                            selectionArgs);
                    break;
                case LIST_ID:
                    String id = uri.getLastPathSegment();
                    // Combines the id filter with the caller's selection the same way as delete.
                    if (TextUtils.isEmpty(selection)) {
                        rowsUpdated = sqlDB.update("rates",
                                values,
                                "_id" + "=" + id,
                                null);
                    } else {
                        rowsUpdated = sqlDB.update("rates",
                                values,
                                "_id" + "=" + id
                                        + " and ("
                                        + selection + ")",
                                selectionArgs);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown RECENT_URI: " + uri);
            }
            if (context != null) {
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        catch (SQLiteException e) {
            trackException(e);
        }
        return rowsUpdated;
    }

    private void checkColumns(String[] projection) {
        // The only columns a projection may name; query rejects any other column.
        String[] available = {"cc",
                "destination",
                "country_id",
                "_id"};
        // A null projection asks for all columns and skips the check; otherwise {"cc","price"}
        // throws because price is not in the list.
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
        // Sends the exception to the analytics tracker, tagged with this class's TAG.
        AvtGoogleAnalitics.trackException(ex, AreaCodesContentProvider.TAG);
    }
}
