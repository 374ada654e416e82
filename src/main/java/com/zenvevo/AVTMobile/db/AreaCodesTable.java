/*
 * Column names and the create statement for the rates table, which holds an ISO code, a
 * destination name and a numeric country code per row.
 */
package com.zenvevo.AVTMobile.db;

import android.database.sqlite.SQLiteDatabase;

public class AreaCodesTable {
    public static final String TABLE_NAME = "rates";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_COUNTRY_ISO_CODE = "country_id";
    public static final String COLUMN_DESTINATION = "destination";
    public static final String COLUMN_COUNTRY_CODE = "cc";

    /**
     * The id autoincrements, so ids are not reused after rows are deleted.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + "("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_COUNTRY_ISO_CODE + " VARCHAR(5), "
                    + COLUMN_DESTINATION + " VARCHAR(50), "
                    + COLUMN_COUNTRY_CODE + " INTEGER );";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    /**
     * Left empty, so raising the version keeps the existing table and its rows.
     */
    public static void onUpgrade() {

    }
}
