/*
 * Lets the user type or pick a phone number on an in-app dial pad and then opens a web top-up page
 * for it. initViews sends every key and button to onClick, which edits the text at the cursor or
 * starts an action. The TextWatcher callbacks keep a leading plus, remove a typed "00" after it,
 * and look up the destination country as the digits change. proceedTopUp checks the number, opens
 * WebActivity, clears the input and hides the pad. Only showDialPad and hideDialPad change whether
 * the pad, arrow and details are visible.
 */
package com.zenvevo.AVTMobile.account.topUp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.payments.BuyCreditActivity;
import com.zenvevo.AVTMobile.activities.BaseFragment;
import com.zenvevo.AVTMobile.classes.AvtPhoneNumber;
import com.zenvevo.AVTMobile.contacts.ContactsHelper;
import com.zenvevo.AVTMobile.customViews.AutoResizeEditText;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.providers.AreaCodesContentProvider;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.AVTMobile.utils.ServerUrl;
import com.zenvevo.AVTMobile.utils.Utils;
import com.zenvevo.mobile.classes.WebActivity;

public class TopUpFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

    private static final String PLUS = "+";
    /**
     * Request code for the contact picker, matched in onActivityResult.
     */
    private static final int PICK_CONTACT = 7654;
    private AutoResizeEditText mInput;
    private TextView mDestination;
    private View mImport;
    private View mBack;
    private TextView nextBtn;

    private RelativeLayout dialPadLayout;
    private LinearLayout detailsLayout;
    private View mArrow;
    /**
     * Tells afterTextChanged whether to add a plus in front. An edit that deletes at index 2
     * clears it, and an edit from index 0 that leaves nothing sets it again.
     */
    private boolean putPlus = true;
    private TextView details;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_top_up, container, false);
        initViews(content);

        return content;
    }

    private void initViews(View parent) {

        mInput = parent.findViewById(R.id.top_up_edittext);
        mInput.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        Utils.disableSoftInputFromAppearing(mInput);
        mInput.addTextChangedListener(this);
        mInput.setOnClickListener(this);

        mDestination = parent.findViewById(R.id.top_up_destination);
        mDestination.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));

        mImport = parent.findViewById(R.id.top_up_import);
        mImport.setOnClickListener(this);

        mBack = parent.findViewById(R.id.top_up_back);
        mBack.setOnClickListener(this);
        mBack.setOnLongClickListener(v -> {
            onBackspaceLongPressed();
            return true;
        });
        nextBtn = parent.findViewById(R.id.top_up_btn);
        nextBtn.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        nextBtn.setOnClickListener(this);

        dialPadLayout = parent.findViewById(R.id.top_up_dialPad);
        mArrow = parent.findViewById(R.id.top_up_arrow);

        detailsLayout = parent.findViewById(R.id.top_up_details_layout);
        details = parent.findViewById(R.id.top_up_details);
        details.setOnClickListener(this);

        parent.findViewById(R.id.top_up_1).setOnClickListener(this);
        parent.findViewById(R.id.top_up_2).setOnClickListener(this);
        parent.findViewById(R.id.top_up_3).setOnClickListener(this);
        parent.findViewById(R.id.top_up_4).setOnClickListener(this);
        parent.findViewById(R.id.top_up_5).setOnClickListener(this);
        parent.findViewById(R.id.top_up_6).setOnClickListener(this);
        parent.findViewById(R.id.top_up_7).setOnClickListener(this);
        parent.findViewById(R.id.top_up_8).setOnClickListener(this);
        parent.findViewById(R.id.top_up_9).setOnClickListener(this);
        parent.findViewById(R.id.top_up_0).setOnClickListener(this);
        parent.findViewById(R.id.top_up_plus).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.top_up_1:
                onNumberPressed('1');
                break;
            case R.id.top_up_2:
                onNumberPressed('2');
                break;
            case R.id.top_up_3:
                onNumberPressed('3');
                break;
            case R.id.top_up_4:
                onNumberPressed('4');
                break;
            case R.id.top_up_5:
                onNumberPressed('5');
                break;
            case R.id.top_up_6:
                onNumberPressed('6');
                break;
            case R.id.top_up_7:
                onNumberPressed('7');
                break;
            case R.id.top_up_8:
                onNumberPressed('8');
                break;
            case R.id.top_up_9:
                onNumberPressed('9');
                break;
            case R.id.top_up_0:
                onNumberPressed('0');
                break;
            case R.id.top_up_back:
                onBackspacePressed();
                break;
            case R.id.top_up_plus:
                onNumberPressed('+');
                break;
            case R.id.top_up_btn:
                // Read once here and captured by both dialog actions, so proceeding uses the
                // number as it was when Next was tapped.
                final String inputNumber = mInput.getText().toString();
                // Warn when the user tries to top up their own number
                if(mInput.getText().toString().replace("+","").equals(App.getInstance().getPreferences().getPhoneNumber())) {
                    // The number matches the account's own number once the plus is removed. One
                    // button opens buying credit instead, and the other goes ahead with the top-up
                    // anyway.
                    DialogUtils.showAlertDialog(getActivity(), String.format(getString(R.string.top_up_warning), inputNumber),
                            getResources().getString(R.string.buy_credit), getResources().getString(R.string.top_up_proceed),
                            (dialogInterface, i) -> startActivity((new Intent(getActivity() ,BuyCreditActivity.class))),
                            (dialogInterface, i) -> proceedTopUp(inputNumber)
                    );
                }else
                    proceedTopUp(inputNumber);
                break;
            case R.id.top_up_import:
                readContact();
                break;
            case R.id.top_up_details:
                Uri uri = Uri.parse(App.getInstance().getPreferences().getTopUpUrl());
                WebActivity.openWebView(getActivity(), uri, "Top-Up", "webview");
                break;
            // The soft keyboard is disabled for this field, so tapping it brings the dial pad back
            // instead.
            case R.id.top_up_edittext:
                showDialPad();
                break;

        }
    }

    /**
     * Appends when the field is empty or the cursor is at the end. Otherwise it inserts at the
     * cursor and moves the cursor just past the new character. Example: "+4412" with the cursor at
     * 3, pressing 9, gives "+44912" with the cursor at 4.
     */
    private void onNumberPressed(char number) {
        vibrate();
        String str = mInput.getText().toString();
        if (mInput.getText().toString().length() == 0 || mInput.getSelectionEnd() == mInput.length()) {
            mInput.setText(str + number);
            mInput.setSelection(mInput.length());
        } else {
            int selection = mInput.getSelectionEnd();
            str = str.substring(0, selection) + number + str.substring(selection);
            mInput.setText(str);
            mInput.setSelection(selection + 1 );
        }
    }

    /**
     * Deletes the character just before the cursor. Example: "+441" with the cursor at 4 gives
     * "+44" with the cursor at 3. Nothing happens at position 0 or on empty text.
     */
    private void onBackspacePressed() {
        vibrate();
        if (mInput.getText().toString().length() != 0 && mInput.getSelectionEnd() != 0) {
            int selection = mInput.getSelectionEnd() - 1;
            String str = mInput.getText().toString().substring(0, selection) + mInput.getText().toString().substring(selection + 1);
            mInput.setText(str);
            mInput.setSelection(selection);
        }
    }

    /**
     * Clearing is an edit from index 0 that leaves nothing, so the watcher sets putPlus again and
     * hides the country.
     */
    private void onBackspaceLongPressed() {
        vibrate();
        mInput.setText("");
    }

    /**
     * Returns quietly while the fragment is detached or when no vibrator service exists. Otherwise
     * it gives a 25 ms pulse.
     */
    private void vibrate() {
        if(getActivity() == null) {
            return;
        }
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator == null) {
            return;
        }
        vibrator.vibrate(25);
    }

    private void proceedTopUp(String numberString) {
        // The length check counts the plus. "+12345678" (nine characters) passes it, while
        // "+1234567" fails. The URL carries the number without the plus, then the account number
        // and the current hash from preferences.
        if (AvtPhoneNumber.isInternational(numberString) && numberString.length() > 8) {
            String url = String.format(ServerUrl.of("https://api.carrier.example/topup/%s/%s/%s"),
                    numberString.replace("+", ""), App.getInstance().getPreferences().getPhoneNumber(),App.getInstance().getPreferences().getCurrentHash());
            WebActivity.openWebView(getActivity(), url, "Top-Up", "webview");
            // Runs right after the page is started, so the user comes back to an empty input with
            // the details showing.
            mInput.setText("");
            hideDialPad();
        } else {
            DialogUtils.showAlertDialog(getActivity(), R.string.dialog_title_wrong_number, R.string.top_up_action_number_error);
        }
    }

    private void readContact() {
        try {
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(contactPickerIntent, PICK_CONTACT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (reqCode == PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                // The query reads the first row of the picked phone entry. The number is
                // normalized and its plus removed. afterTextChanged then puts the plus back while
                // putPlus is set.
                Uri contactData = data.getData();
                Cursor cursor = getActivity().getContentResolver().query(contactData, null, null, null, null);
                cursor.moveToFirst();
                int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = AvtPhoneNumber.normilizeNumber(cursor.getString(column)).replace("+","");
                mInput.setText(number);
                mInput.setSelection(mInput.length());
                cursor.close();
            }
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * A deletion at index 2 turns off the automatic plus and hides the country. A change from
     * index 0 that leaves nothing, such as setText(""), turns the plus back on. setText always
     * reports its change from index 0.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if(start == 2 && after == 0) {
            putPlus = false;
            removeCountry();
        }

        if(start == 0 && after == 0) {
            putPlus = true;
        }
    }

    /**
     * Runs after each change. When the text is emptied from the start, the destination is hidden.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(start == 0 && count == 0) {
            removeCountry();
        }
        // When the single character at index 2 is deleted, the whole field is cleared. Example:
        // deleting the second 4 in "+44" leaves "+4", which is then emptied.
        if(start == 2 && before == 1 && count == 0) {
            mInput.setText("");
            Selection.setSelection(mInput.getText(), mInput.getText().length());
        }
        // Once there are more than two characters, the digits without plus signs are used to look
        // up the country on every change.
        if(s.toString().length() > 2) {
            String num = s.toString().replace("+", "");
            getCountryName(num);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The new setText runs the watcher again. The text then starts with "+", so this branch
        // stops. Example: pressing 4 on an empty field gives "4", then "+4".
        if(putPlus && s.length() > 0 && !s.toString().startsWith("+")) {
            mInput.setText(PLUS + mInput.getText());
            Selection.setSelection(mInput.getText(), mInput.getText().length());
        }

        // Drop the "00" international prefix typed after the plus sign
        if (mInput.getText().length() > 4 && mInput.getText().toString().startsWith("+00")) {
            // "+0044" has length 5, so it becomes "+44". "+004" has length 4 and stays until one
            // more digit is typed.
            mInput.setText(mInput.getText().toString().replaceFirst("00", ""));
            Selection.setSelection(mInput.getText(), mInput.getText().length());
        }
    }

    /**
     * Clears the destination and hides it. It is called when the text is emptied or when no area
     * code matches.
     */
    private void removeCountry() {
        mDestination.setText("");
        if(mDestination.getVisibility() == View.VISIBLE) {
            mDestination.setVisibility(View.GONE);
        }
    }

    private void showCountry(final String country) {
        mDestination.setText(country);
        if(mDestination.getVisibility() == View.GONE) {
            mDestination.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the IN clause from the codes ContactsHelper.getQueryCodes returns for the digits, and
     * keeps only the row with the highest cc. When no row matches, the destination is hidden. A
     * query error is reported to analytics and the cursor is always closed.
     */
    private void getCountryName(final String number) {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(AreaCodesContentProvider.CONTENT_URI, new String[]{"destination"},
                    "cc in (" + ContactsHelper.getQueryCodes(number, 10) + ") ", null,
                    "cc DESC LIMIT 1");
            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    showCountry(cursor.getString(cursor.getColumnIndex("destination")));
                }
            } else {
                removeCountry();
            }

        } catch (Exception ex) {
            AvtGoogleAnalitics.trackException(ex, "Top-Up");
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The dialPadLayout check covers calls made before onCreateView. The pad is hidden only
        // when the input is empty, so a typed number keeps it open.
        if(!isVisibleToUser && dialPadLayout != null && TextUtils.isEmpty(mInput.getText())) {
            hideDialPad();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Text left in the input when the fragment resumes reopens the pad.
        if(!TextUtils.isEmpty(mInput.getText())) {
            showDialPad();
        }
    }

    /**
     * Null until onCreateView has run.
     */
    public RelativeLayout getDialPadLayout() {
        return dialPadLayout;
    }

    /**
     * Shows the details and the arrow in place of the pad.
     */
    public void hideDialPad() {
        dialPadLayout.setVisibility(View.GONE);
        detailsLayout.setVisibility(View.VISIBLE);
        mArrow.setVisibility(View.VISIBLE);
    }

    private void showDialPad() {
        dialPadLayout.setVisibility(View.VISIBLE);
        mArrow.setVisibility(View.INVISIBLE);
        detailsLayout.setVisibility(View.GONE);
    }
}
