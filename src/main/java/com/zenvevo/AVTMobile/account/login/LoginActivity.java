/*
 * Login screen whose three fields start locked with TYPE_NULL. Focusing any field switches to
 * manual mode, which shows the connect button and a background view and, 700 ms later, unlocks
 * typing and raises the keyboard. Back leaves manual mode first and resets the fields, subtitle
 * and stored record, so only a second back closes the screen. Validation uses canSave, and
 * submitting builds or reuses mUserInfo and runs SetUserSocialDataTask behind a progress dialog.
 * The status callbacks feed records into that same submit path. On success the profile is marked
 * complete and the activity finishes with RESULT_OK; an error shows a toast and a timeout offers a
 * retry.
 */
package com.zenvevo.AVTMobile.account.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.asyncTasks.AvtAsyncTask;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.SetUserSocialDataTask;
import com.zenvevo.AVTMobile.utils.DialogUtils;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, SocialHelperStatusListener
{

    public static final int    REQUEST_CODE     = 503;
    public static final String CHOSEN_URI_KEY   = "com.zenvevo.AVTMobile.account.login.ChosenUriKey";

    private EditText          mEmail;
    private boolean           canSave          = false;
    private Pattern           mEmailPattern;
    private TextView          title;
    private TextView          title2;
    private ScrollView        scrollView;
    private EditText          mFname;
    private EditText          mLname;
    private TextView          manualConnectBtn;
    /**
     * False means the fields are locked and the title is shown; true means the connect button and
     * background view are visible and typing is unlocked after the delay. Only setManualMode
     * assigns it.
     */
    private boolean           isInManualMode   = false;
    private View              bgMap;
    private String            mFreeCreditsItemUri;
    private ProgressDialog    mProgressDialog;
    private UserSocialInfo    mUserInfo;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        configureToolbar(R.id.login_toolbar, R.mipmap.toolbar_close);

        this.mEmailPattern = Pattern.compile("^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        initViews();
    }

    private void initViews()
    {
        Typeface t = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR);
        this.scrollView = findViewById(R.id.login_scrollview);
        this.mFname = findViewById(R.id.login_fname);
        this.mFname.setTypeface(t);
        this.mFname.addTextChangedListener(this);
        this.mFname.setOnFocusChangeListener(this);
        // With TYPE_NULL a first tap only gives the field focus and no editing starts;
        // onFocusChange turns that focus into manual mode.
        this.mFname.setInputType(InputType.TYPE_NULL);
        this.mLname = findViewById(R.id.login_lname);
        this.mLname.setTypeface(t);
        this.mLname.addTextChangedListener(this);
        this.mLname.setOnFocusChangeListener(this);
        this.mLname.setInputType(InputType.TYPE_NULL);
        this.mEmail = findViewById(R.id.login_email);
        this.mEmail.setTypeface(t);
        this.mEmail.addTextChangedListener(this);
        this.mEmail.setOnFocusChangeListener(this);
        this.mEmail.setInputType(InputType.TYPE_NULL);

        trackKeypadDoneButtonPress(this.mEmail);

        this.title = findViewById(R.id.login_title);
        this.title.setTypeface(t);
        this.title2 = findViewById(R.id.login_title_2);
        this.title2.setTypeface(t);

        TextView tv = findViewById(R.id.or_text);
        tv.setTypeface(t);

        this.manualConnectBtn = findViewById(R.id.login_btn_connect);
        this.manualConnectBtn.setTypeface(t);
        this.manualConnectBtn.setOnClickListener(this);

        this.bgMap = findViewById(R.id.login_bg_map);
    }

    private void setManualMode(boolean manualMode)
    {
// Refreshed on every call, including calls that return early because the mode is unchanged.
this.canSave = isValidValues();

        // Repeated calls with the same mode leave the views alone, so focus moving between fields
        // does not redo the switch.
        if (this.isInManualMode == manualMode)
        {
            return;
        }

        this.isInManualMode = manualMode;

        if (this.isInManualMode)
        {
            this.title.setVisibility(View.GONE);
            this.manualConnectBtn.setVisibility(View.VISIBLE);
            this.bgMap.setVisibility(View.VISIBLE);
        }
        else
        {
            // The keyboard is hidden and focus cleared before relocking, so a later tap gives a
            // field focus again and re-enters manual mode.
            hideKeyboard(this.mEmail);
            this.title.setVisibility(View.VISIBLE);
            this.manualConnectBtn.setVisibility(View.GONE);
            this.bgMap.setVisibility(View.GONE);
            this.mFname.clearFocus();
            this.mLname.clearFocus();
            this.mEmail.clearFocus();

            // Undoes processEmailNotFount: the name fields are shown again, the subtitle is
            // restored, the social record is dropped and typing is locked again.
            this.mFname.setVisibility(View.VISIBLE);
            this.mLname.setVisibility(View.VISIBLE);
            this.mEmail.setVisibility(View.VISIBLE);
            this.title2.setText(getString(R.string.login_title_2));
            this.mUserInfo = null;
            this.mFname.setInputType(InputType.TYPE_NULL);
            this.mLname.setInputType(InputType.TYPE_NULL);
            this.mEmail.setInputType(InputType.TYPE_NULL);
        }
    }

    @Override
    public void onBackPressed()
    {
        // The first back only leaves manual mode; a second back closes the screen.
        if (this.isInManualMode)
        {
            setManualMode(false);
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.login_btn_connect:
                onKeypadDonePressed();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        this.canSave = isValidValues();
        invalidateOptionsMenu();
    }

    private boolean isValidValues()
    {
        // Name fields are checked only while visible, so a record that lacks only an email can be
        // completed by typing just the email.
        if (this.mFname.getVisibility() == View.VISIBLE && this.mFname.getText().toString().trim().equals(""))
        {
            return false;
        }

        if (this.mLname.getVisibility() == View.VISIBLE && this.mLname.getText().toString().trim().equals(""))
        {
            return false;
        }

        if (this.mEmail.getText().toString().trim().equals(""))
        {
            return false;
        }

        return isEmailValid(this.mEmail.getText().toString().trim());
    }

    private boolean isEmailValid(String email)
    {
        return this.mEmailPattern.matcher(email).matches();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    private void hideProgress()
    {
        if (this.mProgressDialog != null && this.mProgressDialog.isShowing())
            this.mProgressDialog.dismiss();
    }

    @Override
    public void processSuccessfulConnect(UserSocialInfo userInfo)
    {
        // canSave is forced to true without looking at the fields, so the social record goes
        // straight to submit.
        this.canSave = true;
        this.mUserInfo = userInfo;
        onKeypadDonePressed();
    }

    private void showProgress()
    {
        this.mProgressDialog = DialogUtils.showProgressDialog(this, getString(R.string.login_connecting), false);
    }

    @Override
    public void processEmailNotFount(UserSocialInfo userInfo)
    {
        // Makes sure manual mode is on, which shows the connect button; the input types are not
        // unlocked here, but the email field gets its own type below.
        setManualMode(true);
        this.mUserInfo = userInfo;
        // setText fires afterTextChanged, which recomputes canSave with the fields in their
        // current visibility.
        this.mFname.setText(userInfo.getfName());
        this.mFname.setVisibility(View.GONE);
        this.mLname.setText(userInfo.getlName());
        this.mLname.setVisibility(View.GONE);
        this.mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The subtitle reports the record's signup source through the format string, for example
        // App when the submit path built the record.
        this.title2.setText(String.format(getString(R.string.login_email_not_found), userInfo.getSignupSource()));
    }

    @Override
    public void onFail()
    {
        Toast.makeText(this, getString(R.string.login_fail_to_connect), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onKeypadDonePressed()
    {
        if (!this.canSave)
        {
            Toast.makeText(this, getString(R.string.login_fill_all_fields), Toast.LENGTH_SHORT).show();
            return;
        }

        // Shown before the email check, so the empty-email branch dismisses it again.
        showProgress();

        // Record built from the typed names, anew on each submit, when no social data was received.
        // A social record is dropped again when manual mode is left.
        if (this.mUserInfo == null || "App".equals(this.mUserInfo.getSignupSource()))
        {
            this.mUserInfo = new UserSocialInfo("App");
            this.mUserInfo.setfName(this.mFname.getText().toString().trim());
            this.mUserInfo.setlName(this.mLname.getText().toString().trim());
        }

        // isEmailMissing() is true while no email is stored. In that case the typed email is copied in,
        // and an empty one switches the form to email-only input.
        if (this.mUserInfo.isEmailMissing())
        {
            if (this.mEmail.getText().toString().trim().length() > 0)
            {
                this.mUserInfo.setEmail(this.mEmail.getText().toString().trim());
            }
            else
            {
                hideProgress();
                processEmailNotFount(this.mUserInfo);
                return;
            }
        }
        
        // The outcome is handled in onAsyncTaskFinished under SET_USER_SOCIAL_DATA.
        NewAsyncTaskManager.getInstance().runAsyncTask(new SetUserSocialDataTask(this.mUserInfo));
    }

    private void showTimeOutDialog()
    {
        DialogUtils.showTimeOutDialog(this, (dialog, which) -> {
            // Only the positive button retries. This reruns the full submit, so canSave and the
            // current field text are checked again.
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                dialog.dismiss();
                onKeypadDonePressed();
            }
        });
    }

    @Override
    public void onAsyncTaskFinished(AvtTask taskName, JSONObject response, int status)
    {

        // Results of other tasks are ignored.
        if (taskName == AvtTask.SET_USER_SOCIAL_DATA)
        {
            hideProgress();
            hideKeyboard(this.mEmail);

            switch (status)
            {
                case AvtAsyncTask.STAT_SUCCESSFUL:
                    // Set before finishing, and only for a successful status.
                    App.getInstance().getPreferences().setProfileCompleted(true);

                    // The caller receives RESULT_OK with an empty intent only on success. An
                    // error or a timeout keeps the screen open.
                    setResult(RESULT_OK, new Intent());
                    finish();
                    break;

                case AvtAsyncTask.STAT_ERROR:
                    // Only shows a toast; manual mode and the typed values remain.
                    onFail();
                    break;

                case AvtAsyncTask.STAT_TIMEOUT:
                    showTimeOutDialog();
                    break;
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Only EditText focus changes are handled, although this listener is registered only on
        // the three fields.
        if (v instanceof EditText)
        {
            // Outside manual mode, any field that gains focus starts the switch; inside it, focus
            // changes only affect scrolling.
            if (!this.isInManualMode && hasFocus)
            {
                setManualMode(true);

                // enable typing only once the manual mode layout has been shown
                App.getInstance().getUiHandler().postDelayed(() -> {
                    // Manual mode may have been left, or the screen closed, in the meantime.
                    if (!this.isInManualMode || isFinishing())
                        return;
                    // First and last names get word capitalization, and the email field gets the
                    // same type that processEmailNotFount sets.
                    this.mFname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    this.mLname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    this.mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    showKeyboard();
                }, 700);
            }

            if (v.getId() == R.id.login_email && hasFocus)
            {
                // Scrolls the form to its end each time the email field gains focus, in either
                // mode.
                this.scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }
    }
}
