/*
 * Collects a phone number and opens CallRatesDetailsActivity with it. A TextWatcher keeps a "+ "
 * prefix on the input, strips a leading "00", and looks up the matching destination in
 * AreaCodesContentProvider as the user types. The button strips the prefix and a leading zero,
 * checks connectivity, and starts the details screen for a result. A result code of 1 from that
 * screen shows an invalid-number dialog.
 */
package com.zenvevo.AVTMobile.account.getRates;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.contacts.ContactsHelper;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.providers.AreaCodesContentProvider;
import com.zenvevo.AVTMobile.utils.DialogUtils;

public class GetRatesActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    private final static String CLASS_NAME = "GetRatesActivity";

    /**
     * Must match the literal "number" that CallRatesDetailsActivity reads from its extras.
     */
    static final String KEY_NUMBER = "number";
    private static final int RATES_DETAILS_ACTIVITY = 789;

    /**
     * The prefix is two characters, so index 2 is the first digit the user typed.
     */
    private static final String PLUS = "+ ";

    private EditText mRatesEditText;
    private TextView mDestinationTextView;
    /**
     * Whether afterTextChanged may re-add the prefix. Deleting from index 2 turns it off, so the
     * user can erase the field; deleting from index 0 turns it back on.
     */
    private boolean putPluse = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_rates);
        configureToolbar(R.id.rates_toolbar, R.mipmap.toolbar_close);

        final App app = App.getInstance();

        ((TextView) findViewById(R.id.get_rates_title)).setTypeface(app.getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        ((TextView) findViewById(R.id.get_rates_hint)).setTypeface(app.getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));


        mRatesEditText = findViewById(R.id.get_rates_edittext);
        mRatesEditText.setTypeface(app.getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));

        mDestinationTextView = findViewById(R.id.get_rates_destination);
        mDestinationTextView.setTypeface(app.getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));

        final TextView getRatesButton = findViewById(R.id.get_call_rates_btn);
        getRatesButton.setTypeface(app.getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        getRatesButton.setOnClickListener(this);

        mRatesEditText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // A deletion that starts at the first digit also clears the shown destination.
        if (start == 2 && after == 0) {
            putPluse = false;
            removeCountry();
        }

        if (start == 0 && after == 0) {
            putPluse = true;
        }

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (start == 0 && count == 0) {
            removeCountry();
        }

        // When the only digit is deleted, the whole field is cleared, so a lone "+ " is not left
        // behind.
        if (start == 2 && before == 1 && count == 0) {
            mRatesEditText.setText("");
            Selection.setSelection(mRatesEditText.getText(), mRatesEditText.getText().length());
        }

        // Beyond 9 characters, only characters 2 to 8 are looked up. For example, "+ 4420791234"
        // gives "4420791". Shorter text is looked up with the prefix removed.
        if (charSequence.toString().length() > 9) {// ( ii cc )  cccccccc
            getCountryName(charSequence.subSequence(2, 9).toString());
        } else if (charSequence.toString().length() > 2) {
            getCountryName(charSequence.toString().replace(PLUS, ""));
        }

    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // setText here fires the watcher again, and the startsWith check keeps that second pass
        // from adding another prefix. The cursor is moved to the end after each rewrite.
        if (putPluse && editable.length() > 0 && !editable.toString().startsWith(PLUS)) {
            mRatesEditText.setText(PLUS + mRatesEditText.getText());
            Selection.setSelection(mRatesEditText.getText(), mRatesEditText.getText().length());
        }

        // Turns an international "00" into the prefix form. For example, "+ 0044" becomes "+ 44",
        // because replaceFirst removes the first "00" in the text.
        if (mRatesEditText.getText().length() > 4 && mRatesEditText.getText().toString().startsWith(PLUS + "00")) {
            mRatesEditText.setText(mRatesEditText.getText().toString().replaceFirst("00", ""));
            Selection.setSelection(mRatesEditText.getText(), mRatesEditText.getText().length());
        }
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.get_call_rates_btn) {
            goToRatesDetails(new Intent(this, CallRatesDetailsActivity.class));
        }
    }

    private void goToRatesDetails(final Intent intent) {
        // Does nothing on an empty field.
        if (mRatesEditText.getText().toString().equals("")) {
            return;
        }
        if (!App.getInstance().isOnline()) {
            DialogUtils.showOfflineDialog(this);
            return;
        }

        hideKeyboard(mRatesEditText);

        final Bundle bundle = new Bundle();
        // Removes the prefix and then a leading "0", e.g. "+ 0442079" gives "442079".
        bundle.putString(KEY_NUMBER, mRatesEditText.getText().toString().replace(PLUS, "").replaceFirst("^0", ""));
        intent.putExtras(bundle);
        startActivityForResult(intent, RATES_DETAILS_ACTIVITY);
    }

    private void getCountryName(final String number) {
        try {
            // Selects the destination whose cc is among the codes built from the number. The sort
            // clause "cc DESC LIMIT 1" returns at most the single row with the highest cc.
            final Cursor cursor = getContentResolver().query(AreaCodesContentProvider.CONTENT_URI,
                    new String[]{"destination"},
                    "cc in (" + ContactsHelper.getQueryCodes(number, 10) + ") ", null,
                    "cc DESC LIMIT 1");

            try {
                // With no match, or a null cursor, the destination line is hidden.
                if ((null != cursor) && (cursor.getCount() > 0)) {
                    while (cursor.moveToNext()) {
                        showCountry(cursor.getString(cursor.getColumnIndex("destination")));
                    }
                } else {
                    removeCountry();
                }
            } finally {
                // The cursor is closed in finally, even if showing the country throws.
                if (null != cursor) {
                    cursor.close();
                }
            }
        } catch (final Exception e) {
            trackException(e);
        }
    }

    private void removeCountry() {
        mDestinationTextView.setText("");
        if (mDestinationTextView.getVisibility() == View.VISIBLE) {
            mDestinationTextView.setVisibility(View.GONE);
        }
    }


    private void showCountry(final String name) {
        mDestinationTextView.setText(name);
        if (mDestinationTextView.getVisibility() == View.GONE) {
            mDestinationTextView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case RATES_DETAILS_ACTIVITY:
                // There is no break, so after the dialog this case falls through to the super
                // call.
                if (resultCode == 1) {
                    DialogUtils.showAlertDialog(this, R.string.dialog_title_enter_valid_num, R.string.dialog_rates_wrong_number);
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reports the throwable to analytics under CLASS_NAME.
     */
    private static void trackException(final Throwable throwable) {
        AvtGoogleAnalitics.trackException(throwable, CLASS_NAME);
    }


}
