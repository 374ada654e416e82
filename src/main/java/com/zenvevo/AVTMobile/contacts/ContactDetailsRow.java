/*
 * Builds one row of a contact's details screen for a single phone number, inflating it, filling in
 * type and number, and adding it to the parent while the constructor runs. Tapping the row or its
 * buttons starts a data call or, when the contact has local calling, a local call through
 * CallUtils, or opens a top-up web page. The caller keeps the instance and later passes a JSON
 * rate map to initRates, which swaps the "checking" indicator for the per-minute price. The
 * warning button shows a no-internet rate alert when tapped.
 */
package com.zenvevo.AVTMobile.contacts;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.call.CallUtils;
import com.zenvevo.AVTMobile.call.PrepareCallActivity;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.AVTMobile.utils.ServerUrl;
import com.zenvevo.mobile.classes.WebActivity;

import org.json.JSONObject;

public class ContactDetailsRow {

    private static final String CLASS_NAME = "ContactDetailsRow";

    /**
     * Rate views kept as fields so initRates can change them after construction.
     */
    private final TextView callPrice;
    private final TextView checking;
    private final View warningBtn;
    private final Activity mActivity;
    private final ContactDetails mContactDetails;

    public ContactDetailsRow(Activity activity, LayoutInflater inflater, ViewGroup parentLayout, ContactDetails contactDetails) {

        View convertView = inflater.inflate(R.layout.contact_detail_item, parentLayout, false);
        this.mActivity = activity;
        this.mContactDetails = contactDetails;
        Typeface typeface = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR);

        TextView type = convertView.findViewById(R.id.contact_details_type);
        type.setTypeface(typeface);
        type.setText(contactDetails.getType());

        TextView number = convertView.findViewById(R.id.contact_details_number);
        number.setTypeface(typeface);
        number.setText(contactDetails.getPhoneNumber());

        callPrice = convertView.findViewById(R.id.contact_details_call_price);
        callPrice.setTypeface(typeface);
        checking = convertView.findViewById(R.id.contact_details_checking);
        checking.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_ITALIC));

        warningBtn = convertView.findViewById(R.id.contact_details_warning);
        // Tapping the warning explains why no rate could be fetched without a connection.
        warningBtn.setOnClickListener(v -> DialogUtils.showAlertDialog(mActivity, R.string.dialog_title_no_internet, R.string.no_internet_rate_warning));

        ImageView callBtn = convertView.findViewById(R.id.contact_details_data_call);
        callBtn.setImageResource(contactDetails.getDataCallIconId());
        callBtn.setOnClickListener(dataCallClickListener);
        // By default a tap anywhere on the row starts a data call.
        convertView.setOnClickListener(dataCallClickListener);

        ImageView topUpBtn = convertView.findViewById(R.id.contact_details_top_up);
        topUpBtn.setImageResource(contactDetails.getTopUpIconId());
        topUpBtn.setOnClickListener(topUpListener);

        // Without local calling, the local call button keeps the visibility the layout gives it.
        if (contactDetails.hasLocalCall()){
            ImageView simpleCallBtn = convertView.findViewById(R.id.contact_details_local_call);
            simpleCallBtn.setVisibility(View.VISIBLE);
            simpleCallBtn.setImageResource(contactDetails.getLocalCallIconId());
            simpleCallBtn.setOnClickListener(localCallClickListener);
            // Replaces the data call listener set on the row above, so when local calling exists a
            // row tap starts a local call and data calls need the dedicated button.
            convertView.setOnClickListener(localCallClickListener);
        }

        // The row appears as soon as it is constructed; no separate attach step is needed.
        parentLayout.addView(convertView);
    }

    /**
     * Null rates hides both price and checking; otherwise checking is hidden too, and the price
     * appears only if a current_rate was present in the rate entry for the clean number.
     */
    public final void initRates(final JSONObject rates) {
        // Runs on every path, so the warning is hidden once any rate result, even null, arrives.
        warningBtn.setVisibility(View.GONE);
        if (rates == null) {
            callPrice.setVisibility(View.GONE);
            checking.setVisibility(View.GONE);
        } else {
            try {
                // -1 means "no rate found". When the entry lacks a "call" object or its
                // "current_rate", the value stays -1 and the price view keeps whatever state it
                // had.
                double currentRate = -1;
                // Throws when rates has no entry for this number; the catch then hides checking and
                // leaves the price unchanged.
                JSONObject obj = rates.getJSONObject(mContactDetails.getCleanPhoneNumber());

                if (obj.has("call")) {
                    JSONObject callRateObj = obj.getJSONObject("call");
                    if (callRateObj.has("current_rate"))
                        currentRate = callRateObj.getDouble("current_rate");
                }

                checking.setVisibility(View.GONE);
                // Example: an entry {"call":{"current_rate":2.5}} under the clean number shows the
                // price view with CallUtils.getCallRateSpanned(2.5) as its text.
                if (currentRate != -1) {
                    callPrice.setVisibility(View.VISIBLE);
                    callPrice.setText(CallUtils.getCallRateSpanned(currentRate));
                }

            } catch (Exception e) {
                checking.setVisibility(View.GONE);
                trackException(e);
            }
        }
    }

    private final View.OnClickListener dataCallClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // CALL_TYPE_LOCAL is used by the local call listener, so the two call paths can be told
            // apart by call type.
            CallUtils.callNumber(mActivity, mContactDetails.getPhoneNumber(), PrepareCallActivity.CALL_TYPE_DATA, true, mContactDetails.getContactName(), mContactDetails.getContactId());
        }

    };

    private final View.OnClickListener topUpListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The path is the contact's number without its first character, then the user's stored
            // number, then the current hash, joined by "/". For example, "+4412345" contributes
            // "4412345". An empty number makes substring(1) throw.
            String url = ServerUrl.of("https://api.topup-service.example/topup/")
                    + mContactDetails.getPhoneNumber().substring(1) + "/"
                    + App.getInstance().getPreferences().getPhoneNumber() + "/"
                    + App.getInstance().getPreferences().getCurrentHash();
            WebActivity.openWebView(mActivity, url, "Top-Up", "webview");
        }
    };

    private final View.OnClickListener localCallClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CallUtils.callNumber(mActivity, mContactDetails.getPhoneNumber(), PrepareCallActivity.CALL_TYPE_LOCAL, true, mContactDetails.getContactName(), mContactDetails.getContactId());
        }
    };

    /**
     * Reports the exception with this class name as its label.
     */
    private static void trackException(Throwable e){
        AvtGoogleAnalitics.trackException(e, CLASS_NAME);
    }

    /**
     * Lets code holding several rows find which contact details a row shows.
     */
    public ContactDetails getContactDetails() {
        return mContactDetails;
    }
}
