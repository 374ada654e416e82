package com.zenvevo.AVTMobile.recents;

/*
    Each constant says the index of each column in the cursor.
 */
public interface RecentsCursorColumnIndexes {

    /**
     * Index 6 is not mapped here; these must match the projection order of the recents query.
     */
    public static final int INDEX_COLUMN_ID = 0;
    public static final int INDEX_COLUMN_DATE_CALLED = 1;
    public static final int INDEX_COLUMN_PHONE = 2;
    public static final int INDEX_COLUMN_COUNTRY_NAME = 3;
    public static final int INDEX_COUNTRY_CODE = 4;
    public static final int INDEX_COLUMN_CONTACT_ID = 5;
    public static final int INDEX_COLUMN_ISO_CODE = 7;
    public static final int INDEX_COLUMN_DESTINATION = 8;
}
