/*
 * Shows one device contact, chosen by the long "id" extra, by reading its name, photo and phone
 * numbers from the Android contacts provider, then building one row per distinct number and
 * starting rate and promo lookups for them. The parent activity owns the layout, the shared
 * contacts list and the rates task, and this class refills that list in initContact, which ends in
 * initPhoneNumbers so the rows are rebuilt from whatever was loaded. initContact runs again after
 * network changes and after the contact editor returns with request code 250, so each reload
 * clears the list and the phone views first. Promo banners come from a Retrofit call and are
 * matched to active numbers by a country code prefix.
 */
package com.zenvevo.AVTMobile.contacts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.plans.RestClient;
import com.zenvevo.AVTMobile.account.plans.RetrofitCalls;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.Utils;
import com.zenvevo.AVTMobile.utils.imageLoader.ImageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactDetailsActivity extends ContactDetailsParentActivity implements View.OnClickListener {

    private static final String CLASS_NAME = "ContactDetailsActivity";

    private TextView mName;
    private String contactName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent must run first: it sets the content view and creates the contacts list that
        // init and initContact use.
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        mName = findViewById(R.id.contact_details_name);
        mName.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));


        Bundle extras = getIntent().getExtras();
        // Without extras nothing is loaded and contactId stays 0, so later reloads query with id
        // 0.
        if (extras != null) {
            contactId = extras.getLong("id");

            initContact(contactId);
        }
    }

    @Override
    public void onNetworkConnected() {
        // Reloading rebuilds the rows, so icon states and rate lookups follow the new connection
        // state.
        initContact(contactId);
    }

    @Override
    public void onNetworkDisconnected() {
        initContact(contactId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // 250 is the request code the parent uses to open the contact editor; the contact is
        // reread only when the editor returns RESULT_OK.
        if (requestCode == 250) {
            if (resultCode == Activity.RESULT_OK) {
                initContact(contactId);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initContact(long contactId) {
        // Cleared first because this runs on every reload, so details built in an earlier load are
        // not kept.
        contacts.clear();
        contactIdStr = String.valueOf(contactId);

        ContentResolver cr = getContentResolver();
        Cursor contactCur = null;
        Cursor phoneCur = null;
        try {
            String[] projection = new String[] {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Contactables.HAS_PHONE_NUMBER, ContactsContract.Contacts.PHOTO_ID};
            // PHOTO_FILE_ID is requested only when Utils.hasICS() is true, and it is read later
            // under the same check, so its column is present whenever it is read.
            if (Utils.hasICS()) {
                projection = new String[] {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Contactables.HAS_PHONE_NUMBER, ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.PHOTO_FILE_ID};
            }
            contactCur = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts._ID + "= ?", new String[] { contactIdStr }, null);
            if (contactCur.moveToFirst()) {
                String hasNumber = contactCur.getString(contactCur.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.HAS_PHONE_NUMBER));
                // HAS_PHONE_NUMBER is read as text and parsed; a contact without numbers skips the
                // name, photo and number loading, leaving an empty list.
                if (Integer.parseInt(hasNumber) > 0) {
                    contactName = contactCur.getString(contactCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    mName.setText(contactName);

                    String photoId = contactCur.getString(contactCur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                    String photoFileId = null;
                    if (Utils.hasICS()) {
                        photoFileId = contactCur.getString(contactCur.getColumnIndex(ContactsContract.Contacts.PHOTO_FILE_ID));
                    }
                    ImageHelper.initContactDetailPhoto(App.getInstance(), contactId, findViewById(R.id.contact_details_photo), photoId, photoFileId);
                    if(contactName != null) {
                        String[] phoneProjection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE};
                        String cond = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";

                        phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection, cond, new String[]{contactIdStr}, null);
                        // Stored in the parent's email field, which inviteFriends uses to choose
                        // between email and SMS.
                        email = ContactsHelper.getEmailFromId(contactIdStr, cr);
                        while (phoneCur.moveToNext()) {
                            String number = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            int type = phoneCur.getInt(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            if (number != null) {
                                ContactDetails details = new ContactDetails(number, type, contactName, contactIdStr);
                                // Keeps the first of several entries whose clean numbers match.
                                if (!duplicates(details)) {
                                    contacts.add(details);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the queries, the parsing or a column lookup is reported and
            // swallowed; the cursors are still closed and rows are built from what was collected.
            trackException(e);
        } finally {
            if (contactCur != null) {
                contactCur.close();
            }
            if (phoneCur != null) {
                phoneCur.close();
            }
        }
        // Runs even after a failure or for a contact with no numbers, so the view always matches
        // the current list.
        initPhoneNumbers();
    }
    /**
     * Linear scan on each insertion, so loading n numbers makes up to n*(n-1)/2 comparisons; e.g.
     * "(555) 12-34" and "555-1234" both clean to "5551234" and count as duplicates.
     */
    private boolean duplicates(ContactDetails detail) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getCleanPhoneNumber().equals(detail.getCleanPhoneNumber())) {
                return true;
            }
        }

        return false;
    }

    private void initPhoneNumbers() {
        HashMap<String, ContactDetailsRow> phoneContactsHashMap = new HashMap<>();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout phonesList = findViewById(R.id.contact_detail_phone_numbers);
        ArrayList<String> numbersList = new ArrayList<>();

        // Old rows are removed because this is rebuilt on every reload.
        phonesList.removeAllViews();
        for (int i = 0; i < contacts.size(); i++) {
            ContactDetails details = contacts.get(i);
            // Every number gets a row; only active ones go into the list and the map used for
            // rates and promos, keyed by clean number, which initContact made unique.
            ContactDetailsRow row = new ContactDetailsRow(this, inflater, phonesList, details);
            if (details.isActive()) {
                String cleanNumber = details.getCleanPhoneNumber();
                numbersList.add(cleanNumber);
                phoneContactsHashMap.put(cleanNumber, row);
            } else {
                // Inactive numbers get no rate lookup and are initialised with no rates at once.
                row.initRates(null);
            }
        }
        setNumbersImages(phoneContactsHashMap);
        initRatesTask(numbersList, phoneContactsHashMap);
    }

    private static void trackException(Throwable throwable) {
        AvtGoogleAnalitics.trackException(throwable, CLASS_NAME);
    }

    private void setNumbersImages(final HashMap<String, ContactDetailsRow> phoneContactsHashMap) {
        // Copied before the asynchronous call; it holds only the rows of active numbers.
        List<ContactDetailsRow> contactValues = new ArrayList<>(phoneContactsHashMap.values());
        RetrofitCalls retrofitCallsImg = RestClient.getClient().create(RetrofitCalls.class);

        RecyclerView recyclerView =  findViewById(R.id.contact_promo_list);

        Call<List<PromoData>> imgCall;
        imgCall = retrofitCallsImg.listRepos();

        // Runs asynchronously, and Retrofit on Android delivers the callback on the main thread,
        // which is why the views can be changed inside it.
        imgCall.enqueue(new Callback<List<PromoData>>() {
            @Override
            public void onResponse(Call<List<PromoData>> call, Response<List<PromoData>> response) {
                List<PromoImgItem> promoLi = new ArrayList<>();

                if (response.body() != null) {
                    // Each promo adds at most one banner, for the first active row whose display
                    // number starts with its country code; e.g. rows "+4420..." and "+4477..."
                    // match a promo with code "+44" only once.
                    for (PromoData promo : response.body()) {
                        boolean hasImg = false;
                        for (ContactDetailsRow value: contactValues) {
                            String countryCode = promo.getCountryCode();
                            String bannerImgUrl = promo.getBannerImg();
                            String buyUrl = promo.getBuy_url();

                            // getPhoneNumber returns the '+'-prefixed form for these active rows,
                            // so the country code is compared against that form.
                            if (!hasImg && value.getContactDetails().getPhoneNumber().startsWith(countryCode)) {
                                promoLi.add(new PromoImgItem(bannerImgUrl, buyUrl));
                                hasImg = true;
                            }
                        }
                    }
                }
                // With no matching promo the list is left as it is, keeping any earlier visibility
                // and adapter.
                if (promoLi.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

                    PromoAdapter adapter = new PromoAdapter(promoLi, getApplicationContext());
                    recyclerView.setAdapter(adapter);
                }
            }
            @Override
            public void onFailure(Call<List<PromoData>> call, Throwable t) {
                t.getCause();
            }
        });
    }

}
