/*
 * Holds the schema and migration steps for the call history table. An insert trigger keeps the
 * table at no more than 99 rows, and it is created together with the table.
 */
package com.zenvevo.AVTMobile.db;

import android.database.sqlite.SQLiteDatabase;

public class RecentsTable {
    public static final String TABLE_NAME = "recents";

    public static final String COLUMN_ID = "_id";// INTEGER
    public static final String COLUMN_CONTACT_ID = "contact_id"; // INTEGER
    public static final String COLUMN_DATE_CALLED = "date_called"; // DATETIME
    public static final String COLUMN_PHONE = "phone"; // TEXT
    public static final String COLUMN_COUNTRY_NAME = "country_code"; // TEXT
    public static final String COLUMN_PRICE = "price"; // TEXT
    public static final String COLUMN_OFFLINE_CALL = "offline_call"; // INTEGER
    public static final String COLUMN_ISO_CODE = "call_iso_code"; // TEXT
    public static final String COLUMN_DESTINATION = "call_destination"; // TEXT

    /**
     * contact_id defaults to -2, and date_called defaults to the time of the insert.
     */
    private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME
            + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_CONTACT_ID + " INTEGER NOT NULL DEFAULT -2, "
            + COLUMN_DATE_CALLED + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
            + COLUMN_PHONE + " text NOT NULL, " + COLUMN_COUNTRY_NAME
            + " text NOT NULL DEFAULT '', " + COLUMN_PRICE + " text NOT NULL, "
            + COLUMN_OFFLINE_CALL + " INTEGER NOT NULL DEFAULT 0, " + COLUMN_ISO_CODE
            + " text NOT NULL DEFAULT '', " + COLUMN_DESTINATION + " text NOT NULL DEFAULT ''"
            + ");";

    private static final String ROWS_LIMIT = "99";
    /**
     * After each insert, if the row count goes over 99, the trigger deletes the count minus 99
     * rows with the lowest ids. For example, the 100th row leads to one deletion, the oldest row.
     */
    private static final String TABLE_LIMIT = "CREATE TRIGGER " + TABLE_NAME
            + "_limit AFTER INSERT ON " + TABLE_NAME + " WHEN (SELECT count(*) FROM "
            + TABLE_NAME + ") > " + ROWS_LIMIT + " BEGIN DELETE FROM "
            + TABLE_NAME + " WHERE " + TABLE_NAME + "." + COLUMN_ID + " IN (" +
            "SELECT " + TABLE_NAME + "." + COLUMN_ID + " FROM " + TABLE_NAME + " ORDER BY " + TABLE_NAME + "." + COLUMN_ID
            + " LIMIT (SELECT COUNT(*)-" + ROWS_LIMIT + " FROM " + TABLE_NAME + ")" +
            ");" +
            "END;";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        database.execSQL(TABLE_LIMIT);
    }

    /**
     * With the current version 7, the steps depend on the old version. Versions below 5 drop the
     * table and recreate it with its trigger, which loses all history. Version 5 adds offline_call
     * and then also the iso code and destination columns. Version 6 adds only those two columns.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion) {
        if (oldVersion == 5) {
            database.execSQL("ALTER TABLE recents ADD COLUMN offline_call INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVersion < 5) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        } else if (oldVersion < 8) {
            database.execSQL("ALTER TABLE recents ADD COLUMN call_iso_code text NOT NULL DEFAULT '';");
            database.execSQL("ALTER TABLE recents ADD COLUMN call_destination text NOT NULL DEFAULT '';");
        }

    }
}
