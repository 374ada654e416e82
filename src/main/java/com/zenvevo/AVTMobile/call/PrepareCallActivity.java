package com.zenvevo.AVTMobile.call;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.activities.MainActivity;
import com.zenvevo.AVTMobile.classes.AvtPhoneNumber;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.networking.APIDigestClient;
import com.zenvevo.AVTMobile.providers.AreaCodesContentProvider;
import com.zenvevo.AVTMobile.utils.CountryList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.json.JSONObject;

/**
 * This activity is called when a call is initiated.
 *
 * It takes a Bundle of parameters.
 * <p>
 *     The parameters sent to this activity must contain at least:
 *     <ul>
 *         <li><strong>call_type</strong>: data/local</li>
 *         <li><strong>call_number</strong>: the number that will be called</li>
 *     </ul>
 * </p>
 * <p>
 *     After the {@link #prepareCallRunnable} has executed,
 *     this activity will return one of the following results:
 *     <ul>
 *         <li><strong>{@link android.app.Activity#RESULT_OK}</strong>: this means the started
 *         call activity has returned successfully</li>
 *
 *         <li><strong>{@link android.app.Activity#RESULT_CANCELED}</strong>: this means
 *         an error has occurred or the call has not been allowed.
 *         An error title and message are attached
 *         which can be displayed to user</li>
 *
 *         <li><strong>{@link android.app.Activity#RESULT_FIRST_USER}</strong>: this means
 *         a request timeout error occurred</li>
 *     </ul>
 * </p>
 */
public class PrepareCallActivity extends BaseActivity {

    /**
     * Request-type values passed in the "com.avtmobile.call_type" extra; they are mapped to the
     * server strings in CALL_TYPE_STRINGS.
     */
    public static final int CALL_TYPE_DATA  = 4561;
    public static final int CALL_TYPE_LOCAL = 4562;


    private static final String CALL_TYPE_LOCAL_STRING = "dynamic";
    private static final String CALL_TYPE_DATA_STRING = "sip";
    /**
     * Maps each call type to the string sent to prepareCall. An unmapped type sends the data-call
     * string.
     */
    private static final Map<Integer, String> CALL_TYPE_STRINGS =  ImmutableMap.<Integer, String>builder()
            .put(CALL_TYPE_DATA, CALL_TYPE_DATA_STRING)
            .put(CALL_TYPE_LOCAL, CALL_TYPE_LOCAL_STRING)
            .build();

    private static final String CLASS_NAME                      = "PrepareCallActivity";



    /**
     * Volatile because onBackPressed writes it on the UI thread while prepareCallRunnable reads it
     * on a worker thread.
     */
    private volatile boolean backWasPressed                     = false;
    private Runnable prepareCallRunnable;
    private int mCallType;
    private Bundle mExtras;
    private boolean isOffline                                   = false;
    private boolean mCheckInternationalPrefix                   = false;
    private String callNumber                                   = "";
    private String callCountryName                              = "";
    private String callContactId                                = "";
    private String callContactName                              = "";
    private String did                                          = "";
    private String callIsoCode                                  = "";
    private String callDestination                              = "";
    private int callDuration;
    private boolean showQualityDialog                           = false;
    private boolean showLocalCallHint                           = true;
    private boolean showDataCallHint                             = true;

    //Message and hint that will be shown in the dialog box
    private String msgString;
    private String hintString;

    //UI elements
    private View progressBar;
    private View msgLayout;
    private View activityLayout;
    private Runnable timeOutTracker;
    /**
     * Set on the UI thread by onRequestTimeout and read by the worker. Once it is true, the rerun
     * takes the offline path, a late online answer is dropped and finishWithError does nothing.
     */
    private volatile boolean wasTimeOutInLocalCall              = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare_call);
        initPrepareCallRunnable();

        backWasPressed              = false;
        // Contact-change handling in MainActivity stays off while this screen runs, because the
        // preparation writes the DID contact. onDestroy turns it back on.
        MainActivity.reactToContactChange = false;
        showDataCallHint            = App.getInstance().getPreferences().getShowDataCallHint();
        showLocalCallHint           = App.getInstance().getPreferences().getShowLocalCallHint();
        mExtras                     = getIntent().getExtras();
        // A missing extra yields 0, which matches neither call type, so the analytics label falls
        // back to the local-call one.
        mCallType                   = mExtras.getInt("com.avtmobile.call_type");

        //Log button press event to Google Analytics.
        final String label_button_call_now
                = mCallType == CALL_TYPE_DATA ? "DataCallButton" : "LocalCallButton";
        AvtGoogleAnalitics.trackButtonPress(label_button_call_now);

        //Extract extras.
        mCheckInternationalPrefix   = mExtras.getBoolean("com.avtmobile.check_international");
        callNumber                  = mExtras.getString("com.avtmobile.call_number");
        if (mExtras.containsKey("com.avtmobile.call_contact_id")) {
            callContactId = mExtras.getString("com.avtmobile.call_contact_id");
            // getString returns null when the key maps to null, so the value is normalized to ""
            // for the later length() checks.
            if (callContactId == null) callContactId = "";
        }
        if (mExtras.containsKey("com.avtmobile.call_contact_name")) {
            callContactName = mExtras.getString("com.avtmobile.call_contact_name");
            if (callContactName == null) callContactName = "";
        }

        if (CallUtils.isValidNumber(callNumber, mCheckInternationalPrefix)) {
            // Preparation does network and content-provider work, so it runs off the UI thread.
            // Results come back through runOnUiThread.
            App.getInstance().submitRunnableTask(prepareCallRunnable);
        } else {
            finishWithError(R.string.dialog_title_wrong_number, R.string.call_action_number_error);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This request code must match the one CallUtils uses when it starts the call activity.
        // Any result for it finishes this screen, but only RESULT_OK forwards data.
        if (requestCode == 823) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent();
                // This copies the extras of the returned intent. The call-duration, rating-flag
                // and number values from the server response are then added for the caller.
                intent.putExtras(data);
                intent.putExtra("min_duration", callDuration);
                intent.putExtra("show_rate", showQualityDialog);
                intent.putExtra("dest", callNumber);
                setResult(RESULT_OK, intent);
            }

            finish();
        }
    }

    /**
     * Initializes {@link #prepareCallRunnable}.
     * It calls {@link #prepareOnlineCall()} when the device is online,
     * or {@link #prepareOfflineCall()} when it is offline or a local call request timed out.
     * If the call was prepared, it shows the hint or starts the call.
     */
    private void initPrepareCallRunnable() {
        prepareCallRunnable = () -> {
            boolean call_prepared = false;

            // A local call whose online request timed out is rerun from onRequestTimeout with this
            // flag set, so it falls back to the cached DID.
            if (!App.getInstance().isOnline() || wasTimeOutInLocalCall) {
                //Offline call;
                call_prepared = prepareOfflineCall();
            }
            else {
                //Online call.
                try {
                    call_prepared = prepareOnlineCall();
                } catch (Exception e) {
                    // Any exception from the online request or from JSON parsing, such as a
                    // missing key, ends the screen with a generic error, and the call is not
                    // started; the request's timeout is removed with it.
                    App.getInstance().getUiHandler().removeCallbacks(timeOutTracker);
                    finishWithError(R.string.dialog_title_try_again, R.string.something_went_wrong);
                    trackException(e);
                }
            }

            //Do not continue here if something went wrong.
            if (!call_prepared) return;

            //If everything's fine, show the hint or start the call.
            runOnUiThread(() -> {
                // A screen that a timeout has closed starts nothing.
                if (isFinishing()) return;
                // mCallType is read again here on the UI thread. An unknown type does nothing and
                // leaves the progress view on screen.
                switch (mCallType) {
                    case CALL_TYPE_DATA:
                        if (showDataCallHint) {
                            initMsgLayout();
                        } else {
                            CallUtils.makeDataCall(PrepareCallActivity.this, isOffline, callNumber, callCountryName, callContactId,
                                    callContactName, callIsoCode, callDestination);
                        }
                        break;
                    case CALL_TYPE_LOCAL:
                        if (showLocalCallHint) {
                            initMsgLayout();
                        } else {
                            CallUtils.makeLocalCall(PrepareCallActivity.this, isOffline, callNumber, callCountryName, callContactId,
                                    did, callIsoCode, callDestination);
                        }
                        break;
                }
            });
        };
    }

    private void initMsgLayout() {
        progressBar = findViewById(R.id.prepare_call_progress);
        msgLayout = findViewById(R.id.prepare_call_msg_layout);
        activityLayout = findViewById(R.id.prepare_layout);
        // This runs only on the UI thread, from prepareCallRunnable's runOnUiThread block, after
        // msgString and hintString have been filled.
        progressBar.setVisibility(View.GONE);
        msgLayout.setVisibility(View.VISIBLE);

        //TextViews typefaces and text.
        Typeface typeface = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.SEGOE_PRINT);
        Typeface bold_typeface = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.SEGOE_PRINT_BOLD);
        TextView textView = findViewById(R.id.prepare_call_textview);
        textView.setTypeface(bold_typeface);
        textView.setText(msgString);

        textView = findViewById(R.id.prepare_call_note_textview);
        textView.setTypeface(typeface);
        textView.setText(hintString);

        textView = findViewById(R.id.prepare_call_checkbox_text);
        textView.setTypeface(typeface);

        //Checkbox
        ToggleButton checkBox = findViewById(R.id.prepare_call_checkbox);
        checkBox.setTypeface(typeface);
        // Checking the box turns the hint off for that call type on later calls. Unchecking it
        // turns the hint back on.
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            //When b is true, do not display the alert hint anymore
            switch (mCallType) {
                case CALL_TYPE_DATA:
                    App.getInstance().getPreferences().setShowDataCallHint(!b);
                    break;
                case CALL_TYPE_LOCAL:
                    App.getInstance().getPreferences().setShowLocalCallHint(!b);
                    break;
            }
        });
        findViewById(R.id.prepare_call_checkbox_layout).setOnClickListener(v -> {
            checkBox.performClick();
        });

        //Button
        Button startCallButton = findViewById(R.id.prepare_call_start_call);
        startCallButton.setTypeface(typeface);
        startCallButton.setOnClickListener(view -> {
            switch (mCallType) {
                case CALL_TYPE_DATA:
                    CallUtils.makeDataCall(PrepareCallActivity.this, isOffline, callNumber, callCountryName, callContactId,
                            callContactName, callIsoCode, callDestination);
                    break;
                case CALL_TYPE_LOCAL:
                    CallUtils.makeLocalCall(PrepareCallActivity.this, isOffline, callNumber, callCountryName, callContactId,
                            did, callIsoCode, callDestination);
                    break;
            }
        });

    }

    /**
     * Executes the call preparation operation through the API. The following procedure will take place:
     * <ul>
     *     <li>First, the number is stripped of any non-digit character.</li>
     *     <li>The call type string is selected based on {@link #CALL_TYPE_STRINGS}.</li>
     *     <li>Then it will call the prepareCall method from the APIDigestClient and get a JSON response.</li>
     *     <li>The response is then checked for an item named <strong>result</strong>.
     *     If it exists, it will check if <strong>call_allowed</strong> is true;
     *     otherwise an error is raised.</li>
     *     <li>If the call is allowed,
     *     then it will check if {@link #callContactId} and {@link #callContactName} are not empty.
     *     Otherwise, it will try to obtain them using {@link #initContactNameAndId(String)}.</li>
     *     <li>After this, more call data will be extracted from the JSON response.</li>
     * </ul>
     *
     * @return true if the call was prepared and back was not pressed
     */
    private boolean prepareOnlineCall() throws Exception {
        JSONObject jsonObject;
        JSONObject entries;

        // The timer is armed before the blocking request and removed right after it, or by the
        // caller's catch if the request fails.
        initTimeOutTracker();
        final String callType = CALL_TYPE_STRINGS.get(mCallType);
        jsonObject = APIDigestClient.getInstance()
                .prepareCall(AvtPhoneNumber.getCleanValue(callNumber),
                        callType == null ? CALL_TYPE_DATA_STRING : callType);
        App.getInstance().getUiHandler().removeCallbacks(timeOutTracker);
        // After a local call's timeout the offline rerun places the call, so this late answer is
        // dropped.
        if (wasTimeOutInLocalCall) return false;

        if (jsonObject.has("result")) {
            entries = jsonObject.getJSONObject("result");
            if (!entries.getBoolean("call_allowed")) {
                String isoCode = entries.getString("isoCode");
                String msg = getString(R.string.dialog_call_not_allowed);
                finishWithError(getString(R.string.dialog_title_call_not_allowed), String.format(msg, isoCode));
                return false;
            }

            // The contact is looked up only when the caller did not pass both the name and the id.
            if ((callContactName.length() == 0 || callContactId.length() == 0)) {
                initContactNameAndId(callNumber);
            }

            callCountryName     = entries.getString("country_name");
            callIsoCode         = entries.getString("isoCode");
            callDestination     = entries.getString("destination");

            // Both values are read and then dropped, so a present but non-string value can still
            // throw.
            if (entries.has("current_rate") && entries.has("cc")) {
                entries.getString("current_rate");
                entries.getString("cc");
            }

            //Custom data coming from server;
            callDuration = entries.getInt("duration");
            showQualityDialog = entries.getBoolean("quality_banner");

            switch (mCallType) {
                case CALL_TYPE_DATA:
                    if (showDataCallHint) {
                        //Extract hint and message text localized from server.
                        hintString = entries.getString("sipCallHint");
                        msgString = entries.getString("sipCallMsg");
                    }

                    break;
                case CALL_TYPE_LOCAL:
                    //Store the DID and save it as a contact.
                    did = entries.getString("did");
                    // The DID is cached so that a later offline or timed-out local call can dial
                    // through it.
                    App.getInstance().getPreferences().setLastCallNumber(did);
                    CallUtils.createOrUpdateContact(getString(R.string.calling_via_avt_contact),
                            did, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, getApplicationContext());

                    //Extract hint and message text localized from server.
                    if (showLocalCallHint) {
                        hintString = entries.getString("gsmCallHint");
                        msgString = entries.getString("gsmCallMsg");
                        //save local call msg and hint for offline calls
                        App.getInstance().getPreferences().setOfflineCallMsg(msgString);
                        App.getInstance().getPreferences().setOfflineCallHint(hintString);
                    }

                    break;
            }

            // If the user left during the request, the call is not started even though the server
            // allowed it.
            if (backWasPressed) return false;
        } else if (jsonObject.has("error")) {
            final JSONObject error = jsonObject.getJSONObject("error");
            // Server error codes: 113 means a wrong number and 403 means an expired session.
            // Anything else shows a retry error with the server text.
            if (error.getInt("code") == 113) {
                finishWithError(getString(R.string.dialog_title_wrong_number), error.getString("data"));
            } else if (error.getInt("code") == 403) {
                onSessionExpired(null, error.getString("data"));
            } else {
                finishWithError(getString(R.string.dialog_title_try_again), error.getString("data"));
            }
            return false;
        } else {
            finishWithError(R.string.dialog_title_try_again, R.string.something_went_wrong);
            return false;
        }

        return true;
    }

    /**
     * Initialise {@link #timeOutTracker} and
     * launch it after the preferences' time out in milliseconds.
     */
    private void initTimeOutTracker() {
        timeOutTracker = this::onRequestTimeout;

        int timeOut = App.getInstance().getPreferences().getTimeOutMilis();

        // A timeout of zero or less disables the tracker, and the request then waits without
        // limit.
        if (timeOut > 0)
            App.getInstance().getUiHandler()
                    .postDelayed(timeOutTracker, timeOut);
    }

    /**
     * Executes the call preparation operation in offline mode. The following procedure will take place:
     * <ul>
     *     <li>A data call is blocked with an error message.</li>
     *     <li>If the last call number from the preferences is null,
     *     it will block the call and return an error message.</li>
     *     <li>If not, then it will initialise the value of {@link #did}
     *     and try to retrieve the contact's name and id if necessary.</li>
     *     <li>{@link #callCountryName}, {@link #callIsoCode} and {@link #callDestination}
     *     will be also initialised with data from the local database, if possible.</li>
     *     <li>Finally, it will set the DID in Android device's contact list.</li>
     * </ul>
     *
     * @return true if the call was prepared and back was not pressed
     */
    private boolean prepareOfflineCall() {
        String lastCallNumber = App.getInstance().getPreferences().getLastCallNumber();
        //If there is no data connection, the data call will not be allowed.
        switch (mCallType) {
            case CALL_TYPE_DATA:
                finishWithError(R.string.dialog_title_no_internet, R.string.no_internet_data_call);
                return false;
            case CALL_TYPE_LOCAL:
            default:
                break;
        }

        //If there was no call before this one from which this alternative DID was generated,
        //the call will not go through.
        if (lastCallNumber == null) {
            finishWithError(R.string.dialog_title_no_internet, R.string.first_offline_call_error);
            return false;
        }

        //Prepare offline call.
        isOffline = true;
        // The comma pairs act as dial pauses before the target digits are sent to the cached DID,
        // and "%23" is "#" URL-encoded. For example, DID 5550100 and number +44 20 give
        // "5550100,,4420%23".
        did = lastCallNumber + ",," + AvtPhoneNumber.getCleanValue(callNumber) + "%23";
        if (callContactName.length() == 0 || callContactId.length() == 0)
            initContactNameAndId(callNumber);

        initCountryNameIsoCodeDestination();
        if (showLocalCallHint) {
            msgString = App.getInstance().getPreferences().getOfflineCallMsg();
            hintString = App.getInstance().getPreferences().getOfflineCallHint();
        }
        CallUtils.createOrUpdateContact(getString(R.string.calling_via_avt_contact), did,
                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, getApplicationContext());

        return !backWasPressed;
    }

    private void finishWithError(final int titleResId, final int textId) {
        finishWithError(getString(titleResId), getString(textId));
    }

    private void finishWithError(final String title, final String text) {
        // After a timeout the offline rerun owns the result, so a late error from the first
        // attempt must not close the screen.
        if (wasTimeOutInLocalCall) return;

        runOnUiThread(() -> {
            Intent intent = new Intent();
            intent.putExtra("com.avtmobile.call_prepare_error_title", title);
            intent.putExtra("com.avtmobile.call_prepare_error", text);
            setResult(RESULT_CANCELED, intent);
            finish();
        });
    }

    /**
     * Initialises {@link #callContactName} and {@link #callContactId}
     * with values from Android contact list.
     * @param phoneNumber the number to look up
     */
    private void initContactNameAndId(String phoneNumber) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                        ContactsContract.PhoneLookup._ID}, null, null, null)) {

            if (cursor != null && cursor.moveToFirst()) {
                // The app's own DID contact can match the lookup. When it is the first row, the
                // next row is used instead.
                if (getString(R.string.calling_via_avt_contact).equals(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)))) {
                    cursor.moveToNext();
                }

                try {
                    callContactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    callContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                } catch (CursorIndexOutOfBoundsException e) {
                    trackException(e);
                }
            }
        } catch (Exception e) {
            trackException(e);
        }
    }

    /**
     * Initialises {@link #callCountryName}, {@link #callIsoCode}
     * and {@link #callDestination} with values obtained from
     * the local area codes provider.
     */
    private void initCountryNameIsoCodeDestination() {
        String cleanNumber = AvtPhoneNumber.getCleanValue(callNumber);
        // Builds every prefix of the digits, longest first. For example, "4420" gives "4420",
        // "442", "44" and "4". The query then keeps the longest matching cc as the area code.
        // Empty input produces "cc IN ()".
        String[] cc_array = new String[cleanNumber.length()];
        StringBuilder placeholdersBuilder = new StringBuilder();
        for (int i = 0, l = cleanNumber.length(); i < l; i++) {
            cc_array[i] = cleanNumber.substring(0, cleanNumber.length() - i);
            placeholdersBuilder.append(i == 0 ? "?" : ",?");
        }

        final ContentResolver resolver = getContentResolver();

        try (Cursor cursor = resolver.query(
                AreaCodesContentProvider.CONTENT_URI,
                new String[]{"country_id",
                        "destination"},
                "cc IN (" + placeholdersBuilder + ")",
                cc_array,
                "cc DESC LIMIT 1")) {

            if (cursor != null && cursor.moveToFirst()) {
                final String isoCode = cursor.getString(0);
                callDestination = cursor.getString(1);
                callCountryName = CountryList.getCountryByIsoCode(isoCode);
                callIsoCode = isoCode;
            }
        } catch (Exception e) {
            trackException(e);
        }
    }

    @Override
    protected void onDestroy() {
        MainActivity.reactToContactChange = true;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        backWasPressed = true;
        super.onBackPressed();
    }

    /**
     * Executed by {@link #timeOutTracker} after the time out has passed
     * since the request was fired.
     */
    private void onRequestTimeout() {

        // A local call with a cached DID retries offline instead of failing. The running request
        // is not cancelled; its late answer is dropped and its late errors are silenced by
        // wasTimeOutInLocalCall.
        if (mCallType == CALL_TYPE_LOCAL
                && App.getInstance().getPreferences().getLastCallNumber() != null) {
            wasTimeOutInLocalCall = true;
            App.getInstance().submitRunnableTask(prepareCallRunnable);
            return;
        }

        Intent intent = new Intent();
        // The original extras are returned so the caller can retry the same call after the
        // timeout.
        intent.putExtras(mExtras);
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    private static void trackException(final Throwable e) {
        AvtGoogleAnalitics.trackException(e, CLASS_NAME);
    }

}
