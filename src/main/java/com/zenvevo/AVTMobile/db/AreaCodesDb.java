/*
 * An open helper for "rates.db" at version 4. Creation is handed to AreaCodesTable, and upgrades
 * call its empty onUpgrade, so an existing table is kept as it is.
 */
package com.zenvevo.AVTMobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AreaCodesDb extends SQLiteOpenHelper {
    private static final String DB_NAME = "rates.db";
    private static final int DATABASE_VERSION = 4;

    public AreaCodesDb(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    /**
     * Removes a separate database file named "rates.jpg" through Context.deleteDatabase, and does
     * nothing when no context is given.
     */
    public void deleteOldDatabase(Context context) {
        if (context != null) {
            context.deleteDatabase("rates.jpg");
        }
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        AreaCodesTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AreaCodesTable.onUpgrade();
    }
}
