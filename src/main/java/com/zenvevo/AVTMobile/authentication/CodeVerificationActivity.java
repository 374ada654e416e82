/*
 * Screen where the user enters, or has filled from an SMS, the PIN sent to their phone number.
 * Submitting fetches the advertising ID on a background thread and runs CreateAccountTask. On
 * success it registers the SIP account and runs PrivateStartupTasks, then requests a JWT through
 * Retrofit, stores the token and finishes with RESULT_OK. Failures in the startup tasks or the JWT
 * step clear the stored phone number and PIN code. Task results arrive through onAsyncTaskFinished
 * while the screen is registered with NewAsyncTaskManager, between onResume and onPause. The SMS
 * receiver is registered on the application context in onCreate and unregistered in onDestroy.
 */
package com.zenvevo.AVTMobile.authentication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.Preferences;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.SendPinActivity;
import com.zenvevo.AVTMobile.asyncTasks.AvtAsyncTask;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.CreateAccountTask;
import com.zenvevo.AVTMobile.asyncTasks.tasks.PrivateStartupTasks;
import com.zenvevo.AVTMobile.authentication.models.AuthenticationThreadsResponse;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.AVTMobile.utils.Utils;
import com.zenvevo.mobile.api.AuthenticationApi;
import com.zenvevo.mobile.network.ThreadsNetworkModule;
import com.zenvevo.mobile.util.SystemManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welrivel.sdk.AbtoApplication;
import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CodeVerificationActivity extends SendPinActivity implements View.OnClickListener {

    /**
     * Label sent with every exception reported through trackException.
     */
    private static final String CLASS_NAME = "CodeVerificationActivity";
    /**
     * Bundle key under which onSaveInstanceState stores mPhoneNumber and onCreate restores it.
     */
    public static final String EXTRA_PHONE_NUMBER = "phoneNumber";

    /**
     * Only the presence of this intent extra is checked, never its value.
     */
    public static final String NEW_USER = "NewUser";
    public static final String VERIFICATION_PROVIDER = "verificationProvider";

    private EditText mPinEditText;

    private TextView noCode, resendBtn, hint;

    private static final String TAG = CodeVerificationActivity.class.getSimpleName();

    /**
     * Kept so onDestroy can unregister the exact receiver registered on the application context.
     */
    private SMSBroadcastReceiver mSMSBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_verification);
        // A fresh start reads the number from preferences. A recreated screen restores it from the
        // bundle and falls back to preferences if the bundle has none.
        if (savedInstanceState == null) {
            mPhoneNumber = App.getInstance().getPreferences().getPhoneNumber(true);
        } else {
            mPhoneNumber = savedInstanceState.getString(EXTRA_PHONE_NUMBER);
            if (mPhoneNumber == null) {
                mPhoneNumber = App.getInstance().getPreferences().getPhoneNumber(true);
            }
        }
        // Runs before the views are set up; the receiver only touches mPinEditText when a
        // broadcast arrives later.
        initSmsRetrieverClient();
        initViews(savedInstanceState);

        TextView newUserMessage = findViewById(R.id.code_verification_new_user_message);

        Intent intent = getIntent();
        // The new-user message is shown only when the launching intent carries NEW_USER. The null
        // checks allow a layout without that view.
        if (intent.hasExtra(NEW_USER)) {
            if (newUserMessage != null) {
                newUserMessage.setVisibility(View.VISIBLE);
            }
        } else {
            if (newUserMessage != null) {
                newUserMessage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_PHONE_NUMBER, mPhoneNumber);
    }

    private void initViews(Bundle savedInstanceState) {
        Typeface typeface = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR);

        noCode = findViewById(R.id.code_verification_nocode);
        noCode.setTypeface(typeface);
        noCode.setOnClickListener(this);

        TextView codeVerificationText = findViewById(R.id.code_verification_text);
        codeVerificationText.setTypeface(typeface);
        codeVerificationText.setText(String.format(getString(R.string.code_verification_text), mPhoneNumber));

        TextView enter = findViewById(R.id.code_verification_btn);
        enter.setTypeface(typeface);
        enter.setOnClickListener(this);

        resendBtn = findViewById(R.id.code_verification_resend);
        resendBtn.setTypeface(typeface);
        resendBtn.setOnClickListener(this);

        hint = findViewById(R.id.code_resend_hint);
        hint.setTypeface(typeface);

        mPinEditText = findViewById(R.id.code_verification_pin);
        mPinEditText.setTypeface(typeface);

        // With this extra the email verification screen is opened straight away, on top of this
        // one, when the screen is first created (not when it is recreated).
        if (savedInstanceState == null && getIntent().hasExtra("hint_text_key")) {
            // The default text is used only if the extra exists but holds no int.
            int hintResKey = getIntent().getIntExtra("hint_text_key", R.string.email_activation_text_1);
             Intent intent = new Intent(this, EmailVerificationActivity.class);
                intent.putExtra("hint_text_key", hintResKey);
                startActivity(intent);

        }
    }

    @Override
    public void onClick(View view) {
        // One listener serves the enter button, the no-code link and the resend button, told apart
        // by view id.
        int id = view.getId();
        if (id == R.id.code_verification_btn) {
            onEnter();
        } else if (id == R.id.code_verification_nocode) {
            goToEmailVerification();
        } else if (id == R.id.code_verification_resend) {
            // Resend first asks for the available verification types. A successful
            // GET_PIN_VERIFICATION_TYPES result shows the send options, and a chosen method
            // returned in onActivityResult leads to sendPin.
            if (App.getInstance().isOnline()) {
                getPinVerificationTypes(mPhoneNumber);
            } else {
                DialogUtils.showOfflineDialog(this);
            }
        }
    }

    @Override
    protected boolean handleSendPindAsyncTaskRequest(JSONObject response, int status) {
        // After the superclass accepts a SEND_PIN result, the resend button is hidden and the
        // no-code link and hint are shown instead.
        boolean handled = super.handleSendPindAsyncTaskRequest(response, status);
        if (handled) {
            resendBtn.setVisibility(View.GONE);
            noCode.setVisibility(View.VISIBLE);
            hint.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    private void goToEmailVerification() {
        Intent intent = new Intent(this, EmailVerificationActivity.class);
        intent.putExtra("hint_text_key", R.string.email_activation_text_1);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so task results reach this screen only while
        // it is in the foreground.
        NewAsyncTaskManager.getInstance().removeAsyncTaskStatusListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        NewAsyncTaskManager.getInstance().addAsyncTaskStatusListener(this);

        mPinEditText.requestFocus();
    }

    private void onEnter() {
        String pin = mPinEditText.getText().toString();

        // An empty PIN or a missing phone number is ignored silently, with no message. This also
        // covers an SMS in which no digits followed the colon.
        if (pin.length() == 0 || mPhoneNumber == null) {
            return;
        }

        SystemManager.INSTANCE.hideKeyboard(this);
        // The "+" is stripped from the number before account creation, the same form used by
        // SendPinTask and generateJwt.
        register(mPhoneNumber.replace("+", ""), pin);
    }

    @Override
    public void onAsyncTaskFinished(AvtTask taskName, JSONObject response, int status) {
        // The progress dialog is dismissed for every task result, including tasks this screen does
        // not handle.
        dismissProgressDialog();

        if (taskName == AvtTask.CREATE_ACCOUNT) {
            // Statuses other than these three, such as STAT_CANCELED, are ignored.
            switch (status) {
                case AvtAsyncTask.STAT_SUCCESSFUL:
                    // Registration succeed, start background private tasks.
                    onRegistrationSucceed();
                    break;
                case AvtAsyncTask.STAT_ERROR:
                    showErrorDialog(response);
                    break;
                case AvtAsyncTask.STAT_TIMEOUT:
                    showTimeOutDialog();
                    break;
            }
        } else if (taskName == AvtTask.PRIVATE_STARTUP_TASKS) {
            switch (status) {
                case AvtAsyncTask.STAT_SUCCESSFUL:
                    generateJwt();
                    break;
                case AvtAsyncTask.STAT_ERROR:
                    DialogUtils.showSomethingWentWrong(this);
                    // Clearing the stored number and PIN code after a failed startup stops that
                    // partly set-up registration from being reused.
                    App.getInstance().getPreferences().setPhoneNumber(null);
                    App.getInstance().getPreferences().setPinCode(null);
                    break;
                case AvtAsyncTask.STAT_TIMEOUT:
                    showTimeOutDialog();
                    App.getInstance().getPreferences().setPhoneNumber(null);
                    App.getInstance().getPreferences().setPinCode(null);
                    break;
            }
        } else if (taskName == AvtTask.SEND_PIN) {
            handleSendPindAsyncTaskRequest(response, status);
        } else if (AvtTask.GET_PIN_VERIFICATION_TYPES == taskName) {
            if (status == AvtAsyncTask.STAT_SUCCESSFUL) {
                showSendPinOptions(response, mPhoneNumber);
            } else if (status == AvtAsyncTask.STAT_TIMEOUT) {
                showTimeOutDialog();
            } else {
                DialogUtils.showSomethingWentWrong(this);
            }
        }
    }

    private void generateJwt() {

        loadingDialog = DialogUtils.showProgressDialog(this, getString(R.string.loading), false);

        // Sends the OpenUDID and the number without "+". The callback below decides whether the
        // screen finishes or resets the stored credentials.
        ThreadsNetworkModule.INSTANCE.getRetrofit()
                .create(AuthenticationApi.class)
                .generateJwt(
                        OpenUDID_manager.getOpenUDID(),
                        mPhoneNumber.replace("+", "")
                )
                .enqueue(new Callback<AuthenticationThreadsResponse>() {
                    @Override
                    public void onResponse(Call<AuthenticationThreadsResponse> call, Response<AuthenticationThreadsResponse> response) {
                        Preferences pr = App.getInstance().getPreferences();
                        dismissProgressDialog();
                        // An HTTP success can still carry an error in its body, which is handled
                        // like a failed request.
                        if (response.isSuccessful()) {
                            AuthenticationThreadsResponse body=response.body();
                            if(body.getError()!=null){
                                pr.setPhoneNumber(null);
                                pr.setPinCode(null);
                                dismissProgressDialog();
                                DialogUtils.showSomethingWentWrong(CodeVerificationActivity.this);
                            }else {
                                // The token is stored before RESULT_OK is set and the screen
                                // finishes, so the caller can read it as soon as it gets the
                                // result.
                                pr.setJwtToken(body.getPayload().getToken());
                                Intent intent=new Intent();
                                setResult(RESULT_OK, intent);
                                finish();
                            }


                        } else {
                            pr.setPhoneNumber(null);
                            pr.setPinCode(null);
                            DialogUtils.showSomethingWentWrong(CodeVerificationActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(Call<AuthenticationThreadsResponse> call, Throwable t) {
                        App.getInstance().getPreferences().setPhoneNumber(null);
                        App.getInstance().getPreferences().setPinCode(null);
                        dismissProgressDialog();
                        DialogUtils.showSomethingWentWrong(CodeVerificationActivity.this);
                    }
                });
    }


    private void showErrorDialog(JSONObject response) {

        try {
            // Expects a response of the form {"error":{"data":"message"}}. A null response or a
            // missing key throws and falls back to the generic error dialog.
            JSONObject errorObj = response.getJSONObject("error");
            String message = errorObj.getString("data");
            DialogUtils.showLinkifiedAlert(this, getString(R.string.dialog_title_error), message, null);
        } catch (Exception exception) {
            trackException(exception);
            DialogUtils.showSomethingWentWrong(this);
        }
    }

    private void showTimeOutDialog() {
        // Retry always calls onEnter, which resubmits the current PIN for account creation,
        // whichever task timed out.
        DialogUtils.showTimeOutDialog(this, (dialog, which) -> {
            dialog.dismiss();
            onEnter();
        }, false);
    }

    private void register(final String phoneNum, final String pin) {
        if (App.getInstance().isOnline()) {
            loadingDialog = DialogUtils.showProgressDialog(this, getString(R.string.login_please_wait), false);

            // Get GAID in background and proceed.
            App.getInstance().submitRunnableTask(() -> {
                String gaid;
                try {
                    gaid = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId();
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the advertising ID is unavailable, account creation still goes ahead with
                    // an empty value.
                    gaid = "";
                }

                NewAsyncTaskManager.getInstance().runAsyncTask(new CreateAccountTask(phoneNum, pin, gaid));
            });
        } else {
            DialogUtils.showOfflineDialog(this);
        }
    }

    private void onRegistrationSucceed() {
        App.getInstance().getPreferences().resetTemporary();

        // Register the SIP stack.
        Utils.registerSipAccount(((AbtoApplication) getApplication()).getAbtoPhone());

        // Run private task.
        PrivateStartupTasks.resetSkipNextRun();
        NewAsyncTaskManager.getInstance().runAsyncTask(new PrivateStartupTasks());

    }

    @Override
    public SharedPreferences getPreferences(int mode) {
        return super.getPreferences(mode);
    }

    @Override
    protected void trackException(Throwable e) {
        AvtGoogleAnalitics.trackException(e, CLASS_NAME);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code and non-null data are checked, not resultCode. The selected method
        // is stored before sendPin uses it.
        if (requestCode == PhoneNumberActivity.SELECT_PIN_SEND_ACTIVITY_REQUEST_CODE && data != null) {
            pinVerificationType = (String) data.getSerializableExtra("com.zenvevo.AVTMobile.SelectedValidationMethod");
            sendPin(mPhoneNumber);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Inner class so it can fill this screen's PIN field and submit it.
     */
    public class SMSBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();

                if (extras != null && extras.containsKey(SmsRetriever.EXTRA_STATUS)) {

                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                    // Broadcasts that arrive while the screen is finishing are ignored.
                    if (status != null && !isFinishing()) {
                        switch (status.getStatusCode()) {
                            case CommonStatusCodes.SUCCESS:
                                // Get SMS message contents
                                String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                                if (message == null) {
                                    return;
                                }
                                String pin = "";
                                // Matches "<#>", then the shortest text up to the first colon,
                                // optional whitespace, and up to four digits. For "<#> Code: 1234
                                // ok", group 3 is "1234". Group 3 may be empty, and onEnter then
                                // does nothing.
                                Pattern pattern = Pattern.compile("(<#>)(.*?)[:][\\s]{0,}([\\d]{0,4})");
                                Matcher matcher = pattern.matcher(message);

                                // This pattern always has three groups, so in practice only find()
                                // decides.
                                if (matcher.find() && (matcher.groupCount() >= 3)) {
                                    pin = matcher.group(3);
                                    mPinEditText.setText(pin);
                                    // A matched PIN is submitted at once, without the user
                                    // pressing enter.
                                    onEnter();
                                }

                                Log.d(TAG, "On receive SMS verification.");

                                break;

                            case CommonStatusCodes.TIMEOUT:
                                Log.e(TAG, "On receive SMS verification time out.");
                                break;
                        }
                    }
                }
            }
        }
    }

    private void initSmsRetrieverClient() {

        // The receiver is registered before the retriever starts, so a quick broadcast is not
        // missed. The start listeners below only log.
        registerSMSReceiver();

        // Get an instance of SmsRetrieverClient, used to start listening for a matching
        // SMS message.
        SmsRetrieverClient client = SmsRetriever.getClient(this);

        // Starts SmsRetriever which waits for an SMS with the client's phone number.
        Task<Void> task = client.startSmsRetriever();

        // Listen for success/failure of the start Task.
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "Successfully started retriever, expect broadcast intent");

            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "Failed to start retriever, inspect Exception for more details");
            }
        });
    }

    private void registerSMSReceiver() {
        mSMSBroadcastReceiver = new SMSBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Only broadcasters holding SmsRetriever.SEND_PERMISSION can deliver to this receiver. The
        // application context outlives the screen, so onDestroy has to unregister it.
        getApplicationContext().registerReceiver(mSMSBroadcastReceiver, intentFilter,
                SmsRetriever.SEND_PERMISSION, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSMSBroadcastReceiver != null) {
            // The field is nulled after unregistering, so the receiver is never unregistered
            // twice.
            getApplicationContext().unregisterReceiver(mSMSBroadcastReceiver);
            mSMSBroadcastReceiver = null;
        }
    }
}
