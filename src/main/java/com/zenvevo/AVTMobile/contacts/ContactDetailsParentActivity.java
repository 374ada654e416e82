/*
 * Provides the shared contact-details screen: it sets the layout and toolbar, holds the
 * ContactDetails list that a subclass fills, runs the rate lookup for active numbers and handles
 * the edit and invite buttons. A subclass supplies contacts, contactId, contactIdStr and email,
 * then calls initRatesTask with the numbers and their rows. The task result comes back through
 * onAsyncTaskFinished and is handed to each row stored in mRowsList. The edit button opens the
 * system contact editor with request code 250, and invites go by email or SMS depending on the
 * stored email, connectivity and whether the device can place calls.
 */
package com.zenvevo.AVTMobile.contacts;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetRatesByPhoneNumbersTask;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.AVTMobile.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ContactDetailsParentActivity extends BaseActivity implements View.OnClickListener {

    private static final String CLASS_NAME = "ContactDetailsParentActivity";

    private View mEditBtn;
    private View mAddToContactsBtn;

    private GetRatesByPhoneNumbersTask getRatesByPhoneNumbersTask;

    /**
     * Filled by the subclass with one entry per distinct clean number, used for the rows and the
     * invite choices.
     */
    protected ArrayList<ContactDetails> contacts;

    /**
     * Rows waiting for the current rate result, in the same order as the numbers sent.
     */
    private ArrayList<ContactDetailsRow> mRowsList;
    protected String contactIdStr, email = "";
    protected long contactId;
    protected String numberText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_details);
        // The lists are created here, before the subclass's onCreate continues, so they exist when
        // it loads the contact.
        mRowsList = new ArrayList<>();

        contacts = new ArrayList<>();

        configureToolbar(R.id.contact_detail_toolbar, R.mipmap.toolbar_close);
        TextView tvInviteFriend = findViewById(R.id.invite_contact);

        tvInviteFriend.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        tvInviteFriend.setText(App.getInstance().getPreferences().getInviteFriendButtonText());

        tvInviteFriend.setOnClickListener(this);

        mEditBtn = findViewById(R.id.contact_detail_edit);
        mEditBtn.setOnClickListener(this);

        mAddToContactsBtn = findViewById(R.id.contact_detail_add);
        mAddToContactsBtn.setOnClickListener(this);

        // Starts as a stored contact, with edit shown and add hidden.
        initToolbarIcons(true ,false);
    }

    /**
     * A stored contact shows edit unless it came from the recent list; any other contact shows
     * only the add-to-contacts button.
     */
    protected void initToolbarIcons(boolean isAvtContact, boolean isRecentList) {
        if (isAvtContact) {
            if (isRecentList){
                mEditBtn.setVisibility(View.GONE);
            } else {
                mEditBtn.setVisibility(View.VISIBLE);
            }
            mAddToContactsBtn.setVisibility(View.GONE);
        } else {
            mEditBtn.setVisibility(View.GONE);
            mAddToContactsBtn.setVisibility(View.VISIBLE);
        }
    }

    protected void initRatesTask(final ArrayList<String> numbers, final HashMap<String, ContactDetailsRow> phoneContactsHashMap) {
        // With no active numbers there is nothing to look up.
        if (numbers.size() == 0) {
            for (String number: numbers) {
                phoneContactsHashMap.get(number).initRates(null);
            }
            return;
        }

        // Offline, no task starts and the active rows get no initRates call here; the subclass
        // reloads on reconnect, which comes back through this method.
        if (!App.getInstance().isOnline())
            return;

        // Kept in a field so onDestroy can cancel it.
        getRatesByPhoneNumbersTask = new GetRatesByPhoneNumbersTask(numbers);
        // Replaced on each run so the result reaches only the rows of the latest numbers.
        mRowsList.clear();
        for(String number : numbers) {
            mRowsList.add(phoneContactsHashMap.get(number));
        }
       NewAsyncTaskManager.getInstance().runAsyncTask(getRatesByPhoneNumbersTask);
    }

    @Override
    public void onAsyncTaskFinished(AvtTask taskName, JSONObject result, int resultCode) {
        // Result code 0 passes the "result" object to every waiting row; 1, 3 and 4 pass null so
        // the rows show no rates; any other code leaves the rows untouched.
        if (taskName == AvtTask.GET_RATES_BY_PHONE_NUMBERS) {
            JSONObject rates = null;
            switch (resultCode) {
                case 0:
                    try {
                        rates = result.getJSONObject("result");
                    } catch (Exception e) {
                        // If "result" is absent or not an object, the rows still get initRates,
                        // with null.
                        trackException(e);
                    }
                    for (ContactDetailsRow row : mRowsList) {
                        row.initRates(rates);
                    }
                    break;
                case 1:
                case 3:
                case 4:
                    // don't send rates
                    for (ContactDetailsRow row : mRowsList) {
                        row.initRates(rates);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the pending rate lookup when the screen is destroyed.
        if (getRatesByPhoneNumbersTask != null) {
            getRatesByPhoneNumbersTask.cancel();
        }

        super.onDestroy();
    }

    private static void trackException(Throwable throwable) {
        AvtGoogleAnalitics.trackException(throwable, CLASS_NAME);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_detail_edit:
                Intent edit = new Intent(Intent.ACTION_EDIT);
                // Points the editor at this contact's row; the subclass's onActivityResult reloads
                // the contact on request code 250.
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                edit.setData(uri);
                // on save completed should finish the activity so
                // we can capture the activity result
                edit.putExtra("finishActivityOnSaveCompleted", true);
                startActivityForResult(edit, 250);
                break;
            case R.id.invite_contact:
                inviteFriends();
                break;
        }
    }

    /**
     * If no app can send the SMS, the invite falls back to email with the stored address.
     */
    private void sendSMS(Context context, String number) {
        try {
            Utils.sendInviteSms(context, number);
        } catch (ActivityNotFoundException e) {
            trackException(e);
            // trying to send email
            Utils.sendInviteEmail(this, email);
        }
    }

    private void showChooseNumberDialog() {
        // The items use getPhoneNumber, so active numbers appear in their '+' form and others as
        // stored; the tapped index selects the same entry.
        final String[] numbers = new String[contacts.size()];
        for (int i = 0; i < contacts.size(); i++) {
            numbers[i] = contacts.get(i).getPhoneNumber();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_send_sms)
                .setItems(numbers, (dialog, which) -> sendSMS(this, numbers[which]))
                .setNegativeButton(getString(R.string.dialog_cancel), null);


        builder.show();
    }

    private void inviteFriends() {
        // The order is: email when an address is known and the app is online; otherwise SMS on
        // call-capable devices, with a chooser for several numbers and nothing sent for none;
        // otherwise email if online, or the offline dialog.
        if (email.length() > 0 && App.getInstance().isOnline()) {
            Utils.sendInviteEmail(this, email);
        } else if (Utils.isDevicePhone(this)) {
            if (contacts.size() > 1) {
                // if more then one phone number
                // show number choose dialog and send sms
                showChooseNumberDialog();
            } else if (contacts.size() == 1) {
                // send sms to user phone number
                sendSMS(this, contacts.get(0).getPhoneNumber());
            }
        } else {
            // trying to send email
            if (App.getInstance().isOnline()) {
                Utils.sendInviteEmail(this, email);
            } else {
                // no email or number, show no internet
                DialogUtils.showOfflineDialog(this);
            }
        }
    }
}
