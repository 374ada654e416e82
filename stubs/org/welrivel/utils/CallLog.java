// Plain stand-in for the SIP SDK: one row of the SDK call log.
package org.welrivel.utils;

import android.content.ContentValues;

public class CallLog {
    private final ContentValues values;

    /** Copies the row, since callers reuse the ContentValues for the next one. */
    public CallLog(ContentValues values) {
        this.values = new ContentValues(values);
    }
}
