/*
 * Holds one phone number of a contact and derives from it, through AvtPhoneNumber and the app
 * preferences, a display form, a comparison key, a type label and which icons the contact-details
 * row shows. A number counts as active only when it starts with a configured international prefix
 * and ContactsHelper returns a country code for it. The country code is computed once in the
 * constructor, so the active state follows the prefixes present at construction, while the icon
 * getters read online state and preferences on each call.
 */
package com.zenvevo.AVTMobile.contacts;

import android.provider.ContactsContract;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.classes.AvtPhoneNumber;
import com.zenvevo.AVTMobile.utils.Utils;

public class ContactDetails {
    private static final String CLASS_NAME = "ContactDetails";

    private final String phoneNumber;
    private final int typeIndex; // this is the type index according to contacts
    /**
     * Stays null unless the number was international at construction, and isActive relies on that.
     */
    private String countryCode;
    private final String contactName;
    private final String contactId;
    private final AvtPhoneNumber mNumber;

    public ContactDetails(String phoneNumber, int typeIndex, String contactName, String contactId) {
        this.phoneNumber = phoneNumber;
        this.typeIndex = typeIndex;
        this.contactName = contactName;
        this.contactId = contactId;
        mNumber = new AvtPhoneNumber(phoneNumber);

        initCountryCode();
    }

    public final String getPhoneNumber() {
        if (isActive()) {
            // Active numbers are shown as '+' plus the digits left after the first matching prefix
            // is stripped; e.g. with a configured prefix "00", "00 44 20" filters to "004420",
            // strips to "4420" and returns "+4420".
            return AvtPhoneNumber.getFilteredNumberWithPrefix(phoneNumber);
        }
        return phoneNumber;
    }

    public final String getCleanPhoneNumber() {
        // Used as the duplicate and map key, so the same digits written with different spacing or
        // punctuation give the same value.
        return AvtPhoneNumber.getCleanFilteredValue(phoneNumber);
    }

    public final String getType() {
        return App.getInstance().getResources().getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(typeIndex));
    }

    private void initCountryCode() {
        if (!mNumber.isInternational())
            return;

        countryCode = ContactsHelper.getCCfromNumber(phoneNumber);
    }

    public int getTopUpIconId() {
        if (isActive() && App.getInstance().isOnline()) {
            return R.mipmap.ic_contacts_top_up;
        } else {
            return R.mipmap.ic_contacts_top_up_inactive;
        }
    }

    public int getLocalCallIconId() {
        // Shown active while offline as long as the preferences hold a last call number.
        if (isActive() && (App.getInstance().isOnline() || App.getInstance().getPreferences().getLastCallNumber() != null)) {
            return R.mipmap.ic_contacts_local_active;
        } else {
            return R.mipmap.ic_contacts_local_inactive;
        }
    }

    public int getDataCallIconId() {
        // Without a local-call option the data button reuses the local-call icons.
        if (hasLocalCall()) {
            if (isActive() && App.getInstance().isOnline()) {
                return R.mipmap.ic_contacts_data_active;
            } else {
                return R.mipmap.ic_contacts_data_inactive;
            }
        } else {
            if (isActive() && App.getInstance().isOnline()) {
                return R.mipmap.ic_contacts_local_active;
            } else {
                return R.mipmap.ic_contacts_local_inactive;
            }
        }
    }

    public String getContactId() {
        return contactId;
    }

    public String getContactName() {
        return this.contactName;
    }

    public boolean hasLocalCall(){
        return App.getInstance().getPreferences().getCallTypesAvailable().equals("both") && Utils.isDevicePhone(App.getInstance());
    }

    private boolean isInternational() {
        return mNumber.isInternational();
    }

    public boolean isActive() {
        return isInternational() && countryCode != null;
    }

}
