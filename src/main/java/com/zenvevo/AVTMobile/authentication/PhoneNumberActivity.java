/*
 * Collects a phone number at sign-up. The user picks a country in SelectCountry, which sets the
 * "+code" text and flag, then types the rest of the number. Continue asks the server for the pin
 * verification types, then shows the send options through the parent's showSendPinOptions. A
 * SELECT_PIN_SEND result stores the chosen method and sends the pin, and on success
 * CodeVerificationActivity opens. A successful verification leads to profile creation or the main
 * screen. A stored number preselects its country by dialling code; otherwise Google's phone number
 * hint picker is opened. Task results arrive from NewAsyncTaskManager, which this screen listens
 * to only between onResume and onPause.
 */
package com.zenvevo.AVTMobile.authentication;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.login.CreateAccountActivity;
import com.zenvevo.AVTMobile.activities.MainActivity;
import com.zenvevo.AVTMobile.activities.RouterActivity;
import com.zenvevo.AVTMobile.activities.SendPinActivity;
import com.zenvevo.AVTMobile.asyncTasks.AvtAsyncTask;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.PrivateStartupTasks;
import com.zenvevo.AVTMobile.classes.AvtPhoneNumber;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.AVTMobile.utils.Utils;
import com.zenvevo.mobile.util.TextChangeListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class PhoneNumberActivity extends SendPinActivity implements View.OnClickListener {

    /**
     * Request codes, all dispatched in onActivityResult; each differs from the others within this
     * activity.
     */
    public static final int CODE_VERIFICATION_ACTIVITY_REQUEST_CODE = 5;
    public static final int SELECT_PIN_SEND_ACTIVITY_REQUEST_CODE = 3;
    public static final int SELECT_COUNTRY_ACTIVITY_REQUEST_CODE = 4;
    private static final int RESOLVE_HINT = 101;
    /**
     * Extra carrying an AvtAsyncTask status from the screen that launched this one.
     */
    public static final String TASK_STATUS_KEY = "taskStatusKey";

    private TextView mCCodeText;
    private EditText mPhoneNumberEditText;
    private TextView mLogin;
    private ImageView mFlagImage;
    /**
     * Loaded from preferences in onCreate; passed to SelectCountry and searched by detectNumber.
     */
    private ArrayList<CountryItem> mCountries;
    /**
     * Set by selectCountry; its area code is stripped from numbers placed in the field.
     */
    private CountryItem mSelectedItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number);

        initViews();

        // The countries are loaded before the status check and before detectNumber, both of which
        // read them.
        mCountries = App.getInstance().getPreferences().getAvailableCountries();
        Bundle b = getIntent().getExtras();
        // An error or offline status shows an error and closes the screen. A timeout only retries
        // loading the countries when the list is empty.
        if (b != null && b.containsKey(TASK_STATUS_KEY)) {
            int status = b.getInt(TASK_STATUS_KEY);
            switch (status) {
                case AvtAsyncTask.STAT_ERROR:
                    showErrorAndClose(R.string.dialog_title_try_again, R.string.something_went_wrong);
                    break;
                case AvtAsyncTask.STAT_OFFLINE:
                    showErrorAndClose(R.string.dialog_title_no_internet, R.string.no_internet_connection);
                    break;
                case AvtAsyncTask.STAT_TIMEOUT:
                    if (mCountries.size() == 0) {
                        mCountries = App.getInstance().getPreferences().getAvailableCountries();
                    }
                    break;
            }
        }

        // Runs after initViews because it writes to the code text, flag and number field.
        detectNumber();
    }

    private void initViews() {
        Typeface tf_regular = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR);

        mCCodeText = findViewById(R.id.phone_number_ccode);
        mCCodeText.setTypeface(tf_regular);

        mPhoneNumberEditText = findViewById(R.id.phone_number_number);
        mPhoneNumberEditText.setTypeface(tf_regular);
        // Each edit checks again whether the login link should be shown.
        mPhoneNumberEditText.addTextChangedListener(new TextChangeListener() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onPhoneNumberChanged(s);
            }
        });

        mLogin = findViewById(R.id.phone_number_login);
        mLogin.setTypeface(tf_regular);
        mLogin.setOnClickListener(this);

        mFlagImage = findViewById(R.id.phone_number_flag);

        TextView continue_button =  findViewById(R.id.phone_number_next);
        continue_button.setTypeface(tf_regular);
        continue_button.setOnClickListener(this);

        TextView textView = findViewById(R.id.phone_number_question);
        textView.setTypeface(tf_regular);

        // Both the country area and the code text open the country picker.
        findViewById(R.id.phone_number_clayout).setOnClickListener(this);
        findViewById(R.id.phone_number_ccode).setOnClickListener(this);
    }

    @Override
    protected void trackException(Throwable e) {
        AvtGoogleAnalitics.trackException(e, "PhoneNumberActivity");
    }

    @Override
    public void onAsyncTaskFinished(AvtTask taskName, JSONObject json, int status) {
        // The progress dialog is dismissed for every finished task, including tasks this switch
        // does not handle.
        dismissProgressDialog();
        switch (taskName) {
            case SEND_PIN:
                handleSendPindAsyncTaskRequest(json, status);
                break;
            case GET_PIN_VERIFICATION_TYPES:
                // Any status other than success or timeout shows a generic error.
                if(status == AvtAsyncTask.STAT_SUCCESSFUL) {
                    showSendPinOptions(json, mPhoneNumber);
                } else if (status == AvtAsyncTask.STAT_TIMEOUT) {
                    showTimeOutDialog();
                } else {
                    DialogUtils.showSomethingWentWrong(this);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NewAsyncTaskManager.getInstance().removeAsyncTaskStatusListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        NewAsyncTaskManager.getInstance().addAsyncTaskStatusListener(this);
        Utils.checkPlayServices(this);
    }

    @Override
    protected boolean handleSendPindAsyncTaskRequest(JSONObject json, int status) {
        // The parent decides success. On success, the entered number is stored and verification
        // opens with the NewUser flag. The chosen provider is added only when it is a key of the
        // returned verification types.
        if(super.handleSendPindAsyncTaskRequest(json, status)) {
            App.getInstance().getPreferences().setPhoneNumber(getEnteredPhoneNumber(), true);
            Intent intent = new Intent(this, CodeVerificationActivity.class);
            intent.putExtra("NewUser", true);
            if(verificationTypes != null && verificationTypes.containsKey(pinVerificationType)) {
                intent.putExtra("verificationProvider", pinVerificationType);
            }
            startActivityForResult(intent, CODE_VERIFICATION_ACTIVITY_REQUEST_CODE);
            return true;
        } else {
            return false;
        }
    }

    private void showTimeOutDialog() {
        // Try again runs onContinue again, which rereads both fields and requests the verification
        // types once more.
        DialogInterface.OnClickListener timeoutTryAgainListener = (dialog, which) -> {
            dialog.dismiss();
            onContinue();
        };

        DialogUtils.showTimeOutDialog(PhoneNumberActivity.this,
                timeoutTryAgainListener, false);
    }

    private void showErrorAndClose(int title, int message) {
        // Closing the alert also finishes the activity.
        DialogUtils.showAlertDialog(this, title, message,
                (dialog, which) -> finish());
    }

    @Override
    public void onBackPressed() {
        // Unless the static launchedFromOtherApp flag is set, back sends the task to the
        // background and this screen stays. When the flag is set, it is cleared and normal back
        // handling runs.
        if (!RouterActivity.launchedFromOtherApp) {
            moveTaskToBack(true);
        } else {
            RouterActivity.launchedFromOtherApp = false;
            super.onBackPressed();
        }
    }

    private void detectNumber() {
        // The first country in list order whose "+code" starts the stored number is chosen. For
        // example, "+441234" matches area code "44" through "+44". If none matches, nothing is
        // selected and the field only takes focus.
        String line1Number = App.getInstance().getPreferences().getPhoneNumber(true);
        if(line1Number != null) {
            for (int i = 0; i < mCountries.size(); i++) {
                if (line1Number.startsWith(String.format("+%s", mCountries.get(i).getAreaCode()))) {
                    selectCountry(i, line1Number);
                    break;
                }
            }
        }

        mPhoneNumberEditText.requestFocus();
    }

    private void selectCountry(int index, String number) {
        selectCountry(mCountries.get(index), number);
    }

    private void selectCountry(CountryItem item, String number) {
        // A null item leaves the previous selection unchanged.
        if (item == null) {
            return;
        }

        mSelectedItem = item;

        // The selected country's prefixes are saved in preferences on every selection.
        App.getInstance().getPreferences().setInternationalPrefixes(mSelectedItem.getPrefixes());

        mCCodeText.setText(String.format("+%s", item.getAreaCode()));

        mFlagImage.setImageResource(item.getFlagResId());

        // A known number fills the field. Without one, including each pick from SelectCountry,
        // which passes null, the hint picker is opened through a new GoogleApiClient with the
        // Credentials API.
        if (!TextUtils.isEmpty(number)) {
            onNumberSelected(number);
        } else {
            try {
                requestHint(new GoogleApiClient.Builder(this)
                        .addApi(Auth.CREDENTIALS_API)
                        .build());
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a hint request for phone numbers and launches the picker; its result comes back under
     * RESOLVE_HINT.
     */
    private void requestHint(GoogleApiClient apiClient) throws IntentSender.SendIntentException {
        HintRequest hintRequest = new HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build();

        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(apiClient, hintRequest);
        startIntentSenderForResult(intent.getIntentSender(), RESOLVE_HINT, null, 0, 0, 0);
    }

    private void onNumberSelected(String number) {
        number = AvtPhoneNumber.getCleanValue(number);

        // With no selection the code is "", which every string starts with, and replacing ""
        // changes nothing. With code "44", a cleaned "447700900123" becomes "7700900123".
        String _ccode = mSelectedItem == null || mSelectedItem.getAreaCode() == null ? "" : mSelectedItem.getAreaCode();
        if (number.startsWith(_ccode)) {
            number = number.replaceFirst(_ccode, "");
        }

        mPhoneNumberEditText.setText(number);
        // The cursor goes to the end of the inserted number.
        mPhoneNumberEditText.setSelection(number.length());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case SELECT_COUNTRY_ACTIVITY_REQUEST_CODE:
                // A chosen country is applied with no number. Returning here skips the parent's
                // onActivityResult.
                if (resultCode == RESULT_OK && intent != null) {
                    CountryItem item = (CountryItem) intent.getSerializableExtra("com.zenvevo.AVTMobile.CountryItems");
                    selectCountry(item, null);
                    return;
                }
                break;
            case RESOLVE_HINT:
                if (resultCode == RESULT_OK) {
                    // The credential id holds the number the user picked.
                    Credential credential = intent.getParcelableExtra(Credential.EXTRA_KEY);
                    String phone = null;
                    if (credential != null && !TextUtils.isEmpty(credential.getId())) {
                        phone = credential.getId();
                    }

                    onNumberSelected(phone);
                }
                break;
            case CODE_VERIFICATION_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Only a successful verification enters the app; any other result stays on
                    // this screen.
                    enterTheApp();
                }
                break;
            case SELECT_PIN_SEND_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK && intent != null) {
                    // Stores the chosen method in the inherited pinVerificationType, then sends
                    // the pin to the entered number.
                    pinVerificationType = (String) intent.getSerializableExtra("com.zenvevo.AVTMobile.SelectedValidationMethod");
                    sendPin(getEnteredPhoneNumber());
                    return;
                }
        }

        // Codes and results not handled above go to the parent class.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void enterTheApp() {
        PrivateStartupTasks.setSkipNextRun();

        Intent intent;
        // A profile that is not complete goes to account creation. Otherwise the Firebase token is
        // sent before the main screen opens.
        if (!App.getInstance().getPreferences().isProfileCompleted()) {
            intent = new Intent(this, CreateAccountActivity.class);
        } else {
            Utils.sendFirebaseToken(FirebaseInstanceId.getInstance().getToken());
            intent = new Intent(this, MainActivity.class);
        }

        startActivity(intent);

        // Finishing means back does not return to this screen from the next one.
        finish();
    }

    @Override
    protected void onKeypadDonePressed() {
        onContinue();
    }

    private void onContinue() {
        String ccode = mCCodeText.getText().toString();
        // Only digits are kept, so "(555) 12-34" becomes "5551234".
        String number = mPhoneNumberEditText.getText().toString().replaceAll("[^0-9]", "");

        // Both the code and at least one digit are needed. The online check runs before the server
        // request.
        if (ccode.length() == 0 || number.length() == 0) {
            toastEnterYourNumber();
        } else if(App.getInstance().isOnline()){
            getPinVerificationTypes(getEnteredPhoneNumber());
        } else {
            DialogUtils.showOfflineDialog(this);
        }
    }

    private String getEnteredPhoneNumber() {
        // For example, "+44" and "7700 900" give "+447700900".
        return String.format("%s%s", mCCodeText.getText().toString(), mPhoneNumberEditText.getText().toString().replaceAll("[^0-9]", ""));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phone_number_next:
                onContinue();
                break;

            case R.id.phone_number_login: {
                // The login path skips the verification types request. It checks the raw text
                // length, so input with no digits is not rejected here.
                if (mPhoneNumberEditText.getText().length() == 0) {
                    toastEnterYourNumber();
                    return;
                }

                // Stores the number and opens verification without the NewUser flag.
                App.getInstance().getPreferences().setPhoneNumber(getEnteredPhoneNumber(), true);

                Intent intent = new Intent(this, CodeVerificationActivity.class);
                startActivityForResult(intent, CODE_VERIFICATION_ACTIVITY_REQUEST_CODE);
            }
            break;

            case R.id.phone_number_clayout:
            case R.id.phone_number_ccode: {
                Intent intent = new Intent(this, SelectCountry.class);
                // The full list goes out under the same key that the picked country is read back
                // from.
                intent.putExtra("com.zenvevo.AVTMobile.CountryItems", mCountries);
                startActivityForResult(intent, SELECT_COUNTRY_ACTIVITY_REQUEST_CODE);
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void toastEnterYourNumber() {
        Toast.makeText(this, R.string.please_enter_number_toast, Toast.LENGTH_SHORT).show();
    }

    public static final String SEND_TYPE_CALL = "voice";
    public static final String SEND_TYPE_SMS = "sms";
    public static final String SEND_TYPE_VIBER = "viber";
    public static final String SEND_TYPE_WHATSAPP = "whatsapp";

    /**
     * Built with Arrays.asList, so the list has a fixed size; its order is sms, voice, viber,
     * whatsapp.
     */
    public static List<String> PROVIDERS_LIST = Arrays.asList(SEND_TYPE_SMS,
            SEND_TYPE_CALL,
            SEND_TYPE_VIBER,
            SEND_TYPE_WHATSAPP);

    /**
     * The login link shows when the code plus the typed text counts as international for
     * AvtPhoneNumber and is longer than 8 characters. For example, "+44" plus "770090" is 9
     * characters.
     */
    public void onPhoneNumberChanged(CharSequence s) {
        String newText = mCCodeText.getText().toString() + s;

        if(AvtPhoneNumber.isInternational(newText) && newText.length() > 8) {
            findViewById(R.id.phone_number_login_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.phone_number_login_layout).setVisibility(View.GONE);
        }
    }
}
