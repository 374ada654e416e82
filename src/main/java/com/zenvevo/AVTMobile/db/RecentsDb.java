/*
 * An open helper for "recents.db" at version 7. Creation and migration are handed to RecentsTable,
 * which receives the old version so it can choose the migration steps.
 */
package com.zenvevo.AVTMobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecentsDb extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "recents.db";
    private static final int DATABASE_VERSION = 7;
    /**
     * A value of 0 matches the default of the offline_call column.
     */
    public static final int CALL_ONLINE = 0;
    public static final int CALL_OFFLINE = 1;

    public RecentsDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        RecentsTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {
        RecentsTable.onUpgrade(database, oldVersion);
    }

}
