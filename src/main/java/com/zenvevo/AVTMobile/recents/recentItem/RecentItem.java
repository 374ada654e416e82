/*
 * Holds one recent call read from a cursor row, with the contact's display name and thumbnail. The
 * name comes from RecentsNameCache first, then a contacts lookup, and falls back to the phone
 * number. Construction reads the columns, and a later initValues call loads the photo. The bitmap,
 * flag and context are transient: readObject restores the context after deserialization, but the
 * bitmap stays unset until initValues runs again.
 */
package com.zenvevo.AVTMobile.recents.recentItem;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.recents.RecentsCursorColumnIndexes;
import com.zenvevo.AVTMobile.recents.RecentsNameCache;
import com.zenvevo.AVTMobile.recents.RecentsUtils;
import com.zenvevo.AVTMobile.utils.imageLoader.ImageHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;

public class RecentItem implements RecentsCursorColumnIndexes, Serializable {
    
    private static final String CLASS_NAME = RecentItem.class.getSimpleName();
    
    public static final String RECENT_ITEM_KEY = "bluee.RecentItem";

    /**
     * Stays true unless both name lookups return null, in which case the number stands in as the
     * name.
     */
    private boolean hasName = true;

    // image variables
    private transient Bitmap mImageBitmap;
    private transient Drawable mFlag;
    private String mPrice;
    public static final String PRICE_DEFAULT = "  ";

    // Cursor variables
    private final String mId;
    private final String mContactId;
    private final String mNumber;
    private String mName;
    private final String isoCode;
    private final String destinaniton;
    private final String countryCode;
    private final String mCountry;
    private final Date dateCalled;

    /**
     * Transient, so it is not serialized; it is taken from the App singleton at construction and
     * again in readObject.
     */
    private transient Context mContext = App.getInstance();

    /**
     * Reads columns by the fixed positions of RecentsCursorColumnIndexes, so the cursor's
     * projection order must match these indexes.
     */
    public RecentItem(Cursor cursor) {
        mId = cursor.getString(INDEX_COLUMN_ID);
        mContactId = cursor.getString(INDEX_COLUMN_CONTACT_ID);
        mNumber = cursor.getString(INDEX_COLUMN_PHONE);
        mName = RecentsNameCache.getInstance().getNameFromMemCache(mContactId);
        if (mName == null) {
            // Runs only on a name-cache miss, so a cached name skips the contacts lookup.
            mName = RecentsUtils.getContactNameById(mContext, mContactId);
        }
        if (mName == null) {
            hasName = false;
            mName = mNumber;
        }
        isoCode = cursor.getString(INDEX_COLUMN_ISO_CODE);
        destinaniton = cursor.getString(INDEX_COLUMN_DESTINATION);
        countryCode = cursor.getString(INDEX_COUNTRY_CODE);
        mCountry = cursor.getString(INDEX_COLUMN_COUNTRY_NAME);
        dateCalled = RecentsUtils.getDateObject(cursor.getString(INDEX_COLUMN_DATE_CALLED));
    }

    public void initValues() {
        // Only a whole signed integer string such as "-12" or "345" is parsed; a null id or text
        // such as "abc" gives 0 instead of a parse exception.
        final long contactId = mContactId != null && mContactId.matches("^-?\\d+$") ? Long
                .valueOf(mContactId) : 0;
        // Done outside the constructor because it fetches an image; the loader calls it on a
        // background thread just after construction.
        mImageBitmap = ImageHelper.fetchThumbnail(contactId, mContext);
    }

    // Deserialization leaves transient fields unset, so the context is taken again as a new item takes it.
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mContext = App.getInstance();
    }

    public Bitmap getImageBitmap() {
        return mImageBitmap;
    }

    public Drawable getFlag() {
        return mFlag;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getCountryAndTime() {
        // The whole string is upper-cased, so a time of "10:30 am" and a country of "France" give
        // "10:30 AM, FRANCE".
        return String.format("%s, %s",
                RecentsUtils.getTime(mContext, dateCalled), mCountry).toUpperCase();
    }

    public String getId() {
        return mId;
    }

    public String getContactId() { return mContactId; }

    public String getNumber() {
        return mNumber;
    }

    public String getName() { return mName; }

    public boolean hasName() { return hasName; }

    public String getIsoCode() { return isoCode; }

    public String getDestinaniton() {
        return destinaniton;
    }

    public String getCountryCode() { return countryCode; }

    public String getCountry() {
        return mCountry;
    }

    public Date getDateCalled() {
        return dateCalled;
    }

}
