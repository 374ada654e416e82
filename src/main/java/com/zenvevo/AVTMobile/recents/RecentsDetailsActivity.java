/*
 * Shows the details of one recent call passed in the launching intent as a serialized RecentItem:
 * name, call date and a single phone row handed to the parent's initRatesTask. Email, photo and
 * the full toolbar are set up only when the item has a name. The add button opens the system
 * insert-or-edit contact screen prefilled with the number. When that screen returns a contact,
 * this screen switches to contact mode and submits an UpdateContactIdsInRecentTask. Network
 * changes rebuild the phone row, which calls initRatesTask again.
 */
package com.zenvevo.AVTMobile.recents;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.asyncTasks.UpdateContactIdsInRecentTask;
import com.zenvevo.AVTMobile.contacts.ContactDetails;
import com.zenvevo.AVTMobile.contacts.ContactDetailsParentActivity;
import com.zenvevo.AVTMobile.contacts.ContactDetailsRow;
import com.zenvevo.AVTMobile.contacts.ContactQueryHelper;
import com.zenvevo.AVTMobile.contacts.ContactsHelper;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.recents.recentItem.RecentItem;
import com.zenvevo.AVTMobile.utils.Utils;
import com.zenvevo.AVTMobile.utils.imageLoader.ImageHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class RecentsDetailsActivity extends ContactDetailsParentActivity {

    /**
     * Matched in onActivityResult to tell the add-contact result apart from results the parent
     * handles.
     */
    private static final int ADD_CONTACT_FROM_RECENT_DETAILS = 2391;
    public static final int RECENT_DETAILS_ACTIVITY_REQUEST_CODE = 3451;
    private static final String CLASS_NAME = "RecentsDetailsActivity";
    private String contactName;
    private boolean hasName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // Precondition: the launching intent must carry the RecentItem extra under
        // RECENT_ITEM_KEY.
        RecentItem recentItem = (RecentItem) i.getSerializableExtra(RecentItem.RECENT_ITEM_KEY);
        hasName = recentItem.hasName();
        this.numberText = recentItem.getNumber();

        this.contactName = recentItem.getName();
        this.initName(contactName);
        final Date date = recentItem.getDateCalled();
        if(date != null){
            initDate(date.getTime());
        }
        if(hasName){
            this.contactIdStr = recentItem.getContactId();
            // Long.valueOf throws NumberFormatException for null or non-numeric text, so a named
            // item must carry a numeric contact id.
            this.contactId = Long.valueOf(contactIdStr);
            this.initEmail(contactIdStr);
            initPhoto(contactIdStr);
            initToolbarIcons(true, true);

        }else{
            initToolbarIcons(false, true);
        }
        // Runs after the branch, so the phone row sees the contact id whenever the item has one.
        initNumber();


    }

    private void initEmail(String contactIdStr) {
        // Email lookup is skipped when Utils.isDevicePhone is true, leaving the inherited email
        // field as it was.
        if(!Utils.isDevicePhone(this)) {
            this.email = ContactsHelper.getEmailFromId(contactIdStr, getContentResolver());
        }
    }

    private void initName(String name) {
        TextView textViewName = this.findViewById(R.id.contact_details_name);
        textViewName.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        textViewName.setText(name);

    }

    private void initPhoto(String contactId) {
        if(contactId != null) {
            ImageView contactIcon = this.findViewById(R.id.contact_details_photo);
            ImageHelper.initContactDetailPhoto(App.getInstance(), Long.valueOf(contactId), contactIcon);
        }

    }

    private void initDate(long time){
        // A zero or negative time leaves the date view in its layout state.
        if(time > 0){
            TextView textViewDate = this.findViewById(R.id.recents_details_date);
            textViewDate.setVisibility(View.VISIBLE);

            // Shifts the instant forward by the default zone's offset at that time (e.g. 7,200,000
            // ms for a +2h zone); SimpleDateFormat then renders the result in the default zone and
            // locale.
            long offset = TimeZone.getDefault().getOffset(time);
            Date date = new Date(time + offset);
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy, HH:mm");
            String dateStr = dateFormat.format(date);
            textViewDate.setText(dateStr);
        }
    }

    /**
     * Both connectivity callbacks rebuild the phone row, so initRatesTask runs again on each
     * change.
     */
    @Override
    public void onNetworkConnected() {
        initNumber();
    }

    @Override
    public void onNetworkDisconnected() {
        initNumber();
    }

    private void initNumber() {
        // The contacts list and the row container are both cleared first, so repeated calls leave
        // exactly one row instead of stacking duplicates.
        this.contacts.clear();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout phoneNumbers = findViewById(R.id.contact_detail_phone_numbers);
        phoneNumbers.removeAllViews();

        ContactDetails contact = new ContactDetails(numberText, ContactsHelper.getPhoneNumberTypeIndex(contactIdStr), contactName, contactIdStr);
        contacts.add(contact);
        ContactDetailsRow row = new ContactDetailsRow(this, inflater, phoneNumbers, contact);
        ArrayList<String> phone = new ArrayList<String>();
        phone.add(contact.getCleanPhoneNumber());
        // The list and the map each hold one entry under the same cleaned number.
        HashMap<String, ContactDetailsRow> rowsMap = new HashMap<String, ContactDetailsRow>();
        rowsMap.put(contact.getCleanPhoneNumber(), row);

        initRatesTask(phone, rowsMap);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contact_detail_add: {
                // ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing
                // contact or create one, prefilled with this number. finishActivityOnSaveCompleted
                // asks the contacts app to return right after saving.
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, numberText);
                intent.putExtra("finishActivityOnSaveCompleted", true);
                startActivityForResult(intent, ADD_CONTACT_FROM_RECENT_DETAILS);
                break;
            }
            default: {
                super.onClick(view);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADD_CONTACT_FROM_RECENT_DETAILS) {
            // Only RESULT_OK is handled; a cancelled add does nothing, and other request codes go
            // to the parent.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                // The last path segment of the returned contact URI is taken as the contact id,
                // e.g. a URI ending in /42 gives "42".
                String id = uri.getLastPathSegment();
                onContactAdded(id);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    private void onContactAdded(String id) {
        Cursor contactCursor = null;
        try {
            // Queries the contacts table by _id (Phone._ID names the same column), and only the
            // display name in column 0 is read later.
            contactCursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.PHOTO_ID},
                ContactsContract.CommonDataKinds.Phone._ID + "= ?", new String[]{id}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

            // No matching contact leaves the screen unchanged.
            if (contactCursor.moveToFirst()) {

                // Switches to contact mode as the hasName branch of onCreate does, then hands the
                // recents update to App.submitRunnableTask.
                this.contactIdStr = id;
                this.contactId = Long.valueOf(id);
                initEmail(id);
                initName(contactCursor.getString(0));
                initPhoto(id);
                initToolbarIcons(true, true);
                App.getInstance().submitRunnableTask(new UpdateContactIdsInRecentTask(this));

                // Refresh the list of codes
                ContactQueryHelper.getInstance(this).updateCodes();
            }

        } catch (Exception ex) {
            // Any failure here, including a null cursor or a non-numeric id, is reported to
            // analytics under CLASS_NAME instead of crashing. The finally block closes the cursor
            // either way.
            trackException(ex);
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
    }

    private static void trackException(Throwable ex) {
        AvtGoogleAnalitics.trackException(ex, CLASS_NAME);

    }
}
