/*
 * Holds one country's ISO code, dialling code, international prefixes and name. It is Serializable
 * so lists and single items can travel in Intent extras between the country picker and the phone
 * number screen. getFlagResId finds a drawable at run time from a name built out of the ISO code.
 */
package com.zenvevo.AVTMobile.authentication;

import android.content.res.Resources;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.R;

import java.io.Serializable;

public class CountryItem implements Serializable {

    private final String mIsoCode;
    private final String mAreaCode;
    private final String mName;
    private final String mPrefixes;

    /**
     * Arguments come in the order ISO code, area code, prefixes, name.
     */
    public CountryItem(String iso_code, String area_code, String prefixes, String name) {
        mIsoCode = iso_code;
        mAreaCode = area_code;
        mName = name;
        mPrefixes = prefixes;
    }

    public String getAreaCode() {
        return mAreaCode;
    }

    public String getIsoCode() {
        return mIsoCode;
    }

    public String getName() {
        return mName;
    }

    public String getPrefixes() {
        return mPrefixes;
    }

    public int getFlagResId() {
        Resources res = App.getInstance().getResources();
        // For example, ISO code "DE" looks up the drawable "flag_de". getIdentifier returns 0 when
        // no such drawable exists, and flag_unknown is then used.
        int resId = res.getIdentifier(String.format("flag_%s", mIsoCode.toLowerCase()), "drawable", App.getInstance().getPackageName());
        if (resId == 0) {
            resId = R.drawable.flag_unknown;
        }

        return resId;
    }

    /**
     * Receives the item of the row that was tapped in CountriesAdapter.
     */
    public interface OnCountryItemClickListener {
        void onCountryItemClick(CountryItem item);
    }
}
