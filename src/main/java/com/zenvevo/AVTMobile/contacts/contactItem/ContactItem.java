/*
 * Holds the display data of one contact row: its id, thumbnail bitmap, country name, price text
 * and flag drawable. A new item starts with an empty country, the PRICE_DEFAULT price, and no
 * bitmap or flag.
 */
package com.zenvevo.AVTMobile.contacts.contactItem;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class ContactItem {

    /**
     * Three spaces rather than an empty string, so a new item's price has length 3 and passes the
     * loader's non-empty check before caching.
     */
    public static final String PRICE_DEFAULT = "   ";

    public static final String PRICE_UNKNOWN = "   ";

    private String mId;

    private Bitmap mImageBitmap;

    private String mCountry;
    private String mPrice;
    private Drawable mFlag;

    public ContactItem(String id) {
        mId = id;
        mCountry = "";
        mPrice = PRICE_DEFAULT;
    }

    public Bitmap getImageBitmap() {
        return mImageBitmap;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getPrice() {
        return mPrice;
    }

    public Drawable getFlag() {
        return mFlag;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        mImageBitmap = imageBitmap;
    }

    private class CountryAndISO {
        private String country;
    }

    private class PriceAndCId {
        private String price;
    }
}
