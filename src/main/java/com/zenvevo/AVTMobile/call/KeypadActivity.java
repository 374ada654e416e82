/*
 * Runs a dial pad screen. Digit keys, backspace and long presses edit the number field around its
 * selection. Each text change submits a DstAndRateUpdater, which looks up the longest matching
 * code in the area codes provider, shows its destination and may start a rate request whose reply
 * fills the price views. The UI thread and the updaters share lastCC and changeCount. The call
 * buttons pass the number to CallUtils. A local "call started" broadcast, registered in onCreate
 * and unregistered in onDestroy, clears the field.
 */
package com.zenvevo.AVTMobile.call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.asyncTasks.AsyncTaskStatusListener;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetRateByCountryCodeTask;
import com.zenvevo.AVTMobile.classes.AvtPhoneNumber;
import com.zenvevo.AVTMobile.contacts.ContactsHelper;
import com.zenvevo.AVTMobile.customViews.AutoResizeEditText;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.providers.AreaCodesContentProvider;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.AVTMobile.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the click, long-click and text listener, so one onClick, onLongClick and
 * onTextChanged serve all keys and the number field, dispatching by view id.
 */
public class KeypadActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, TextWatcher {

    /**
     * This keys give a possibility to pass a number to dial to on creating
     * activity.
     */
    public final static String CALL_NUMBER_KEY = "KeypadActivity.callNumberKey";
    private static final String CLASS_NAME = "KeypadActivity";
    /**
     * Only this exact preference value makes the data call button visible; onClick later reads
     * that visibility to choose the call type.
     */
    private static final String CALL_TYPE_BOTH = "both";
    private AutoResizeEditText mEditText;
    private View mBackspace;
    private View mImport;
    private View mCall;
    private View mDataCall;
    private TextView mDest;
    private TextView mStatusPrice;
    private TextView mRegularPrice;
    private TextView mAddToContacts;
    private View mProgress;
    private View mPriceLayout;
    /**
     * Durations in milliseconds for Vibrator.vibrate: the short one for key and backspace taps,
     * the long one for every long press.
     */
    private static final long VIBRATE_SHORT = 25;
    private static final long VIBRATE_LONG = 50;
    /**
     * Code last matched by an updater: 0 after a multi-character insert, -1 after a miss on a
     * short number. Updaters write it off the UI thread while onTextChanged resets it on the UI
     * thread, hence volatile. It suppresses repeat lookups of the same code and lets
     * processSuccessfulPriceGet drop rates for outdated codes.
     */
    private volatile long lastCC = 0;

    /**
     * Request code for the contact picker, matched in onActivityResult.
     */
    private static final int PICK_CONTACT = 106;

    /**
     * The keypad edits only through setText, which replaces the whole text, so count (and this
     * field) is normally the new length of the number. The 6 and 7 thresholds below therefore act
     * on number length.
     */
    private volatile int changeCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keypad);

        // setStatusBarColor exists only from Lollipop on, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_grey));
        }

        initViews();
        // Must follow initViews, because it sets the visibility of mDataCall, which initViews
        // looks up.
        initCallButtonsVisibility();

        // Setting the prefilled text fires onTextChanged, so its destination lookup starts at
        // once; the selection at the end makes further keys append.
        if (getIntent().hasExtra(CALL_NUMBER_KEY)) {
            String number = getIntent().getExtras().getString(CALL_NUMBER_KEY);
            mEditText.setText(number);
            mEditText.setSelection(mEditText.length());
        }

        // Registered on the application context's LocalBroadcastManager; onDestroy must unregister
        // the same receiver instance from the same manager.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(callStartedReceiver,
                new IntentFilter(CallUtils.CALL_STARTED_INTENT_FILTER));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(callStartedReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver callStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resetDialedNumber();
        }
    };

    /**
     * Setting empty text also runs the watcher, so afterTextChanged brings back the import button
     * and hides backspace.
     */
    private void resetDialedNumber() {
        if (mEditText != null) {
            mEditText.setText("");
        }
    }

    private void initCallButtonsVisibility() {
        boolean isBoth = App.getInstance().getPreferences().getCallTypesAvailable().equals(CALL_TYPE_BOTH);
        if (isBoth) {
            mDataCall.setVisibility(View.VISIBLE);
        } else {
            mDataCall.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the views, sets the font and wires listeners. Only key 0, backspace and the number
     * field get a long-click listener; the other digits react to taps alone. The text watcher is
     * added last, after every view its callbacks touch has been bound.
     */
    private void initViews() {
        Typeface avtTypeface = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR);
        mEditText = findViewById(R.id.keypad_number);
        mEditText.setTypeface(avtTypeface);
        Utils.disableSoftInputFromAppearing(mEditText);
        mDest = findViewById(R.id.keypad_destination);
        mDest.setTypeface(avtTypeface);
        mRegularPrice = findViewById(R.id.keypad_regular_price);
        mRegularPrice.setTypeface(avtTypeface);
        mStatusPrice = findViewById(R.id.keypad_status_price);
        mStatusPrice.setTypeface(avtTypeface);
        mAddToContacts = findViewById(R.id.keypad_add_to_contacts);
        mAddToContacts.setTypeface(avtTypeface);
        mAddToContacts.setOnClickListener(this);
        mBackspace = findViewById(R.id.keypad_backspace);
        mBackspace.setOnClickListener(this);
        mBackspace.setOnLongClickListener(this);
        mImport = findViewById(R.id.keypad_import);
        mImport.setOnClickListener(this);
        mDataCall = findViewById(R.id.keypad_data_call);
        mDataCall.setOnClickListener(this);
        mCall = findViewById(R.id.keypad_call);
        mCall.setOnClickListener(this);
        mPriceLayout = findViewById(R.id.keypad_price_layout);
        mProgress = findViewById(R.id.keypad_progress);
        View key0 = findViewById(R.id.keypad_0);
        key0.setOnClickListener(this);
        key0.setOnLongClickListener(this);
        findViewById(R.id.keypad_1).setOnClickListener(this);
        findViewById(R.id.keypad_2).setOnClickListener(this);
        findViewById(R.id.keypad_3).setOnClickListener(this);
        findViewById(R.id.keypad_4).setOnClickListener(this);
        findViewById(R.id.keypad_5).setOnClickListener(this);
        findViewById(R.id.keypad_6).setOnClickListener(this);
        findViewById(R.id.keypad_7).setOnClickListener(this);
        findViewById(R.id.keypad_8).setOnClickListener(this);
        findViewById(R.id.keypad_9).setOnClickListener(this);
        findViewById(R.id.keypad_close).setOnClickListener(this);
        mEditText.addTextChangedListener(this);
        mEditText.setOnClickListener(this);
        mEditText.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here, such as a long-pressed key's own click, fall through and do
        // nothing.
        int id = v.getId();
        switch (id) {
            case R.id.keypad_0:
                onCharacterPressed('0');
                break;
            case R.id.keypad_1:
                onCharacterPressed('1');
                break;
            case R.id.keypad_2:
                onCharacterPressed('2');
                break;
            case R.id.keypad_3:
                onCharacterPressed('3');
                break;
            case R.id.keypad_4:
                onCharacterPressed('4');
                break;
            case R.id.keypad_5:
                onCharacterPressed('5');
                break;
            case R.id.keypad_6:
                onCharacterPressed('6');
                break;
            case R.id.keypad_7:
                onCharacterPressed('7');
                break;
            case R.id.keypad_8:
                onCharacterPressed('8');
                break;
            case R.id.keypad_9:
                onCharacterPressed('9');
                break;
            case R.id.keypad_add_to_contacts:
                ContactsHelper.addAsContactConfirmed(this, mEditText.getText().toString());
                break;
            case R.id.keypad_backspace:
                onBackspacePressed();
                break;
            case R.id.keypad_call:
                // The local call type is used when the data call button is shown, otherwise the
                // data call type. The data call button itself always uses the data call type.
                boolean isBoth = mDataCall.getVisibility() == View.VISIBLE;
                callButtonPressed(isBoth ? PrepareCallActivity.CALL_TYPE_LOCAL : PrepareCallActivity.CALL_TYPE_DATA);
                break;
            case R.id.keypad_close:
                onBackPressed();
                break;
            case R.id.keypad_data_call:
                callButtonPressed(PrepareCallActivity.CALL_TYPE_DATA);
                break;
            case R.id.keypad_import:
                readContact();
                break;
            // A tap shows the cursor only when there is text; an empty field keeps it hidden,
            // matching backspace, which hides it once the field empties.
            case R.id.keypad_number:
                if (mEditText.getText().length() > 0) {
                    mEditText.setCursorVisible(true);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes are ignored. The picked phone row is read with
        // moveToFirst, and its NUMBER column supplies the number.
        if (requestCode == PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            Uri contactUri = data.getData();
            Cursor cursor = getContentResolver().query(contactUri, null, null,
                    null, null);
            cursor.moveToFirst();
            String number = cursor
                    .getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Only international numbers are accepted; they are normalised and placed with the
            // cursor at the end. Otherwise an alert is shown and the field stays unchanged.
            if (AvtPhoneNumber.isInternational(number)) {
                number = AvtPhoneNumber.normilizeNumber(number);
                mEditText.setText(number);
                mEditText.setSelection(mEditText.length());
            } else {
                DialogUtils.showAlertDialog(this, R.string.dialog_title_wrong_number, R.string.call_action_number_error);
            }

            cursor.close();
        }
    }

    private void readContact() {
        try {
            // ACTION_PICK on the phone content URI lets the user choose one phone entry; the
            // result returns through onActivityResult with PICK_CONTACT. If starting the picker
            // throws, the trace is printed and nothing else happens.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(intent, PICK_CONTACT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onLongClick(View v) {
        vibrate(VIBRATE_LONG);

        switch (v.getId()) {
            // Long-pressing 0 on an empty field gives "+", otherwise a "0" replacing the
            // selection. Returning true consumes the event, so the normal click that would add
            // another '0' does not follow. Example: "12|34" with start 2 becomes "12034", cursor
            // at 3; the empty case puts the cursor at 1, after "+".
            case R.id.keypad_0: {
                CharSequence value = mEditText.getText();
                int start = mEditText.getSelectionStart();
                int end = mEditText.getSelectionEnd();

                if (mEditText.getText().length() == 0) {
                    mEditText.setText("+");
                } else {
                    mEditText.setText(value.subSequence(0, start) + "0" + value.subSequence(end, value.length()));
                }
                mEditText.setSelection(start + 1);
                return true;
            }
            // Clears the whole number and hides the cursor; consumed so no backspace click
            // follows.
            case R.id.keypad_backspace: {
                mEditText.setText("");
                mEditText.setCursorVisible(false);
                return true;
            }
            // Shows the cursor but returns false, so the field's default long-press handling still
            // runs.
            case R.id.keypad_number:
                mEditText.setCursorVisible(true);
                break;
        }
        return false;
    }



    /**
     * With text, the number is handed to CallUtils in the given mode. With an empty field no call
     * is made: the most recently called number, if any, is filled in, so a second press calls it.
     */
    private void callButtonPressed(int callMode) {
        setDonotRemoveListener();

        String dialNumber;
        if (mEditText.getText().length() != 0) {
            CallUtils.callNumber(this, mEditText.getText(), callMode, false);
        } else {
            dialNumber = App.getInstance().getPreferences().getMostRecentCalledNumber();
            if (dialNumber.length() != 0) {
                mEditText.setText(dialNumber);
                mEditText.setSelection(mEditText.length());
            }
        }
    }


    /**
     * Inserts c in place of the current selection. If the whole text equals an international
     * prefix, or "+" plus it, and the cursor sits at its end, the text is first replaced by "+".
     * Example with prefix "00": text "00", cursor 2, key 4 gives value "+", start 1, so the result
     * is "+4" with the cursor at 2. A prefix entry that fails to read is reported and skipped.
     */
    private void onCharacterPressed(char c) {
        vibrate(VIBRATE_SHORT);
        CharSequence value = mEditText.getText();
        int start = mEditText.getSelectionStart();
        int end = mEditText.getSelectionEnd();
        int len = value.length();
        JSONArray intPrefixes = App.getInstance().getPreferences().getInternationalPrefixes();
        if (intPrefixes != null) {
            for (int i = 0; i < intPrefixes.length(); i++) {
                String intPrefix = null;
                try {
                    intPrefix = intPrefixes.getString(i);
                } catch (JSONException e) {
                    trackException(e);
                }
                if (intPrefix != null) {
                    if ((start == intPrefix.length() || start == intPrefix.length() + 1)
                            && (value.toString().equals(intPrefix) || value.toString().equals("+" + intPrefix))) {
                        value = "+";
                        start = 1;
                        end = 1;
                        len = 1;
                    }
                }
            }
        }
        String number = value.subSequence(0, start).toString() + c
                + value.subSequence(end, len).toString();
        mEditText.setText(number);
        // The cursor goes just after the inserted character.
        mEditText.setSelection(start + 1);
    }

    /**
     * With no selection, deletes the character before the cursor and does nothing at position 0;
     * e.g. "123|" becomes "12|". With a selection, deletes the range and leaves the cursor at
     * start, since end - (end - start) equals start. The cursor hides once the text is empty.
     */
    private void onBackspacePressed() {
        vibrate(VIBRATE_SHORT);
        CharSequence value = mEditText.getText();
        int start = mEditText.getSelectionStart();
        int end = mEditText.getSelectionEnd();

        String result;
        if (start == end) {
            if (start != 0) {
                result = value.subSequence(0, start - 1).toString()
                        + value.subSequence(start, value.length()).toString();
                mEditText.setText(result);
                mEditText.setSelection(start - 1);
                if (result.length() == 0) {
                    mEditText.setCursorVisible(false);
                }
            }
        } else {
            result = value.subSequence(0, start).toString()
                    + value.subSequence(end, value.length()).toString();
            mEditText.setText(result);
            mEditText.setSelection(end - (end - start));
            if (result.length() == 0) {
                mEditText.setCursorVisible(false);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (start == 0 && before == 0 && count == 0) {
            // ignore change events that carry no change
            return;
        }
        if ((count - before) > 1) {
            // several characters inserted at once (e.g. pasting) - reset saved prefix
            lastCC = 0;
        }
        // changeCount holds the count of the latest change event. The background updater reads it
        // later, so it is volatile.
        changeCount = count;
        // The price row shows only for changes of more than 6 characters while online; e.g. a
        // 7-digit number shows it, a 6-digit one hides it but keeps its space (INVISIBLE).
        if (count > 6 && App.getInstance().isOnline()) {
            mPriceLayout.setVisibility(View.VISIBLE);
        } else {
            mPriceLayout.setVisibility(View.INVISIBLE);
        }
        // Each change submits its own updater. They run one at a time, in the order of the
        // changes, so an older one cannot overwrite a newer code; lastCC filters out rate results
        // for outdated codes.
        App.getInstance().submitSingleThreadTask(new DstAndRateUpdater(s.toString()));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    /**
     * Swaps import for backspace once there is text; add-to-contacts turns INVISIBLE rather than
     * GONE, so it keeps its space when empty.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
            mImport.setVisibility(View.GONE);
            mBackspace.setVisibility(View.VISIBLE);
            mAddToContacts.setVisibility(View.VISIBLE);
        } else {
            mImport.setVisibility(View.VISIBLE);
            mBackspace.setVisibility(View.GONE);
            mAddToContacts.setVisibility(View.INVISIBLE);
        }
    }

    private void vibrate(long duration) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(duration);
    }

    /**
     * Runs off the UI thread: it looks up the destination, posts view changes through
     * runOnUiThread and, as listener of the rate task it starts, receives the rate reply. dst and
     * cc keep its last match; cc stays 0 when no row matches.
     */
    final class DstAndRateUpdater implements Runnable, AsyncTaskStatusListener {
        private final String phone;
        private String dst;
        private long cc;

        /**
         * Listens only to the rate task it starts itself, so no other code's rate is taken as its
         * own.
         */
        DstAndRateUpdater(String src) {
            phone = src;
        }

        @Override
        public void run() {
            // Builds every prefix of the clean number, longest first, as query arguments with a
            // matching "?" list. E.g. "4412" gives "4412","441","44","4" and "?,?,?,?". Sorting cc
            // descending puts the longest matching code first, as with numeric codes a longer
            // prefix of the same digits is larger: if 44 and 441 exist, 441 wins.
            String clean = new AvtPhoneNumber(phone).getCleanValue();
            String[] clauseArgs = new String[clean.length()];
            StringBuilder mask = new StringBuilder();
            int len = clean.length();
            for (int i = 0; i < len; i++) {
                clauseArgs[i] = clean.substring(0, clean.length() - i);
                if (i == 0) {
                    mask.append("?");
                } else {
                    mask.append(",?");
                }
            }
            Uri uri = AreaCodesContentProvider.CONTENT_URI;
            String where = "cc IN (" + mask + ")";
            // Try-with-resources closes the cursor; a null cursor is treated as no match.
            try (Cursor cur = App.getInstance().getContentResolver()
                    .query(uri, new String[]{"destination", "cc"},
                            where, clauseArgs, "cc DESC")) {
                if (cur != null && cur.moveToFirst()) {
                    dst = cur.getString(0);
                    cc = cur.getLong(1);
                    // The destination updates only when the code differs from lastCC, so more
                    // digits within the same code cause no refresh. A rate is requested here only
                    // when the change count is above 7.
                    if (cc != lastCC) {
                        lastCC = cc;
                        updateDstOnUi(dst, false);
                        if (changeCount > 7) {
                            updateRateOnUi(cc);
                        }
                    }
                } else {
                    // On a miss, and only below 7, the destination is cleared while the price
                    // views are left alone (theSame true). lastCC becomes -1, so the next match
                    // counts as new.
                    if (changeCount < 7) {
                        lastCC = -1;
                        updateDstOnUi("", true);
                    }
                }
            } catch (Exception e) {
                trackException(e);
            }
            // if empty query or no result stop spinning
            if (cc == 0) {
                hideProgressOnUi();
            }
            // At exactly 7 a rate is requested whether or not the code changed, even when nothing
            // matched and cc is 0.
            if (changeCount == 7) {
                updateRateOnUi(cc);
            }
            if (changeCount == 0) {
                updateDstOnUi("", false);
            }
        }

        private void hideProgressOnUi() {
            runOnUiThread(() -> mProgress.setVisibility(View.GONE));
        }

        /**
         * Despite its name, it touches no view: it starts a GetRateByCountryCodeTask for the code,
         * with this updater as listener, and does nothing offline. The parameter shadows the cc
         * field.
         */
        private void updateRateOnUi(final long cc) {
            if (!App.getInstance().isOnline()) {
                return;
            }

            GetRateByCountryCodeTask task = new GetRateByCountryCodeTask(String.valueOf(cc));
            task.setAsyncTaskStatusListener(this);
            App.getInstance().submitRunnableTask(task);
        }

        /**
         * On the UI thread, theSame false clears both price texts, hides the status label and
         * shows the progress spinner until a rate arrives; a null dest changes nothing.
         */
        private void updateDstOnUi(final String dest, final boolean theSame) {
            runOnUiThread(() -> {
                if (dest != null) {
                    if (!theSame) {
                        mStatusPrice.setText("");
                        mStatusPrice.setVisibility(View.GONE);
                        mRegularPrice.setText("");
                        mProgress.setVisibility(View.VISIBLE);
                    }
                    mDest.setText(dest);
                }
            });
        }

        @Override
        public void onAsyncTaskFinished(AvtTask taskName, JSONObject response, int resultStatus) {
            // Only replies of the rate task are handled; status 0 is treated as success and any
            // other status hides the price row.
            if (taskName == AvtTask.GET_RATE_BY_COUNTRY_CODE) {
                if (resultStatus == 0) {
                    processSuccessfulPriceGet(response);
                } else {
                    mPriceLayout.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onSessionExpired(AvtTask taskName, String message) {
            // Hides the price row, then passes the expiry on to the activity's onSessionExpired.
            mPriceLayout.setVisibility(View.GONE);
            KeypadActivity.this.onSessionExpired(taskName, message);
        }

        /**
         * A reply whose code is no longer lastCC is dropped, with the row made invisible.
         * Otherwise result.call.current_rate and regular_rate are read, and each missing key
         * leaves its price null. A JSON error is reported, and any price already read is kept.
         */
        private void processSuccessfulPriceGet(JSONObject response) {
            if (cc != lastCC) {
                mPriceLayout.setVisibility(View.INVISIBLE);
                return;
            }
            String regularPrice = null;
            String currentPrice = null;
            try {
                JSONObject result = response.getJSONObject("result");
                String call = "call";
                if (result.has(call)) {
                    JSONObject prices = result.getJSONObject(call);
                    String currentRate = "current_rate";
                    if (prices.has(currentRate)) {
                        currentPrice = CallUtils.getCallRateString(prices.getDouble(currentRate));
                    }
                    String regularRate = "regular_rate";
                    if (prices.has(regularRate)) {
                        regularPrice = CallUtils.getCallRateString(prices.getDouble(regularRate));
                    }
                }
            } catch (JSONException e) {
                trackException(e);
            }
            // Prices show only if the latest change was longer than 6. With a regular rate it is
            // struck through and the current price goes on the status label, tinted with the
            // preference colour. Without one the label hides and the current price takes the
            // regular price's place.
            if (changeCount > 6) {
                if (regularPrice != null) {
                    mStatusPrice.setVisibility(View.VISIBLE);
                    mRegularPrice.setPaintFlags(mRegularPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    mRegularPrice.setText(String.format(" %s ", regularPrice));
                } else {
                    mStatusPrice.setVisibility(View.GONE);
                }
                if (currentPrice != null) {
                    if (mStatusPrice.getVisibility() == View.VISIBLE) {
                        mStatusPrice.setText(currentPrice);
                        int color = App.getInstance().getPreferences().getStatusLableColor();
                        mStatusPrice.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    } else {
                        mRegularPrice.setText(currentPrice);
                    }
                } else {
                    mPriceLayout.setVisibility(View.GONE);
                }
                mPriceLayout.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);

            } else {
                mPriceLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports the exception to analytics, tagged with CLASS_NAME.
     */
    private static void trackException(Throwable e) {
        AvtGoogleAnalitics.trackException(e, CLASS_NAME);
    }
}
