/*
 * Collects a first name, last name and email, recomputes the canSave flag on every edit, and
 * submits a UserSocialInfo through SetUserSocialDataTask when the connect button or keypad Done is
 * pressed. The status callbacks can hand in a finished record, which is submitted at once, or a
 * record without an email, which hides the name fields so only the email is left to fill.
 * onKeypadDonePressed shows a progress dialog before starting the task, and onAsyncTaskFinished
 * dismisses it; canSave and mUserInfo are shared by all these paths. On success the profile is
 * marked complete, and the activity opens either a daily-bonus question screen or the main screen
 * and then finishes; a timeout offers a retry that reruns the whole submit.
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
import com.zenvevo.AVTMobile.activities.DailyBonusEarnCheckActivity;
import com.zenvevo.AVTMobile.activities.MainActivity;
import com.zenvevo.AVTMobile.asyncTasks.AvtAsyncTask;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.SetUserSocialDataTask;
import com.zenvevo.AVTMobile.utils.DialogUtils;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends BaseActivity implements TextWatcher, View.OnClickListener, SocialHelperStatusListener
{

    public static final int    REQUEST_CODE     = 503;
    public static final String CHOSEN_URI_KEY   = "com.zenvevo.AVTMobile.account.login.ChosenUriKey";

    private EditText          mEmail;
    /**
     * Gate for submitting. It is recomputed from the fields after each edit and forced to true
     * when a social record arrives.
     */
    private boolean           canSave          = false;
    private Pattern           mEmailPattern;
    private ScrollView        scrollView;
    private EditText          mFname;
    private EditText          mLname;
    private TextView          manualConnectBtn;
    private String            mFreeCreditsItemUri;
    private ProgressDialog    mProgressDialog;
    /**
     * Record to submit. It stays null until a callback supplies one or the first submit builds
     * one, and it is rebuilt on every submit while its source is App.
     */
    private UserSocialInfo    mUserInfo;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        this.mEmailPattern = Pattern.compile("^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        initViews();
    }

    private void initViews()
    {
        Typeface t = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR);
        this.scrollView = findViewById(R.id.login_scrollview);
        this.mFname = findViewById(R.id.login_fname);
        this.mFname.setTypeface(t);
        // All three fields share this activity as watcher, so any edit reruns validation.
        this.mFname.addTextChangedListener(this);
        this.mLname = findViewById(R.id.login_lname);
        this.mLname.setTypeface(t);
        this.mLname.addTextChangedListener(this);
        this.mEmail = findViewById(R.id.login_email);
        this.mEmail.setTypeface(t);
        this.mEmail.addTextChangedListener(this);

        trackKeypadDoneButtonPress(this.mEmail);

        TextView tv = findViewById(R.id.create_account);
        tv.setTypeface(t);

        this.manualConnectBtn = findViewById(R.id.login_btn_connect);
        this.manualConnectBtn.setTypeface(t);
        this.manualConnectBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            // The connect button takes the same path as keypad Done.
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
        // Asks for the options menu to be rebuilt so it reflects the new canSave value.
        invalidateOptionsMenu();
    }

    private boolean isValidValues()
    {
        if (this.mFname.getVisibility() == View.VISIBLE
                && this.mFname.getText().toString().trim().equals(""))
            return false;

        if (this.mLname.getVisibility() == View.VISIBLE
                && this.mLname.getText().toString().trim().equals(""))
            return false;

        if (this.mEmail.getText().toString().trim().equals(""))
            return false;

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
        // Handles a dialog that was never created, as when a submit is rejected before
        // showProgress runs.
        if (this.mProgressDialog != null && this.mProgressDialog.isShowing())
            this.mProgressDialog.dismiss();
    }

    @Override
    public void processSuccessfulConnect(UserSocialInfo userInfo)
    {
        // Sets canSave directly without validating the fields, so the social record is submitted
        // even when the form is empty.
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
        this.mUserInfo = userInfo;
        // The names are written into the fields before these are hidden because, when the record's
        // source is App, onKeypadDonePressed rebuilds it from this field text.
        this.mFname.setText(userInfo.getfName());
        this.mFname.setVisibility(View.GONE);
        this.mLname.setText(userInfo.getlName());
        this.mLname.setVisibility(View.GONE);
        this.mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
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

        // The progress dialog is shown before the record checks, so the empty-email branch below
        // has to dismiss it again.
        showProgress();

        // When no social data arrived, a local "App" record is built from the typed names, anew on
        // each submit, so a retry sends the fields as they are now.
        if (this.mUserInfo == null || "App".equals(this.mUserInfo.getSignupSource()))
        {
            this.mUserInfo = new UserSocialInfo("App");
            this.mUserInfo.setfName(this.mFname.getText().toString().trim());
            this.mUserInfo.setlName(this.mLname.getText().toString().trim());
        }

        // isEmailMissing() is true while the record holds no email. In that case the typed email is
        // copied in, and when nothing was typed the form is switched to email-only input.
        if (this.mUserInfo.isEmailMissing())
        {
            if(this.mEmail.getText().toString().trim().length() > 0)
                this.mUserInfo.setEmail(this.mEmail.getText().toString().trim());
            else
            {
                hideProgress();
                processEmailNotFount(this.mUserInfo);
                return;
            }
        }

        // The result arrives in onAsyncTaskFinished under SET_USER_SOCIAL_DATA, which dismisses
        // the progress dialog.
        NewAsyncTaskManager.getInstance().runAsyncTask(new SetUserSocialDataTask(this.mUserInfo));
    }

    private void showTimeOutDialog()
    {
        DialogUtils.showTimeOutDialog(this, (dialog, which) -> {

            // Only the positive button retries. This reruns the full submit, so canSave is checked
            // again and an App record is rebuilt from the current text.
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
                    // Set before the body is read, so it holds even when parsing the result fails.
                    App.getInstance().getPreferences().setProfileCompleted(true);

                    boolean askDailyBonus = false;
                    String  askText       = null;
                    String  agreeText     = null;
                    String  learnMore     = null;
                    // check if we need or not display to user question for daily Tokens usage
                    if (response != null && response.has("result"))
                    {
                        // All four reads share one try. If ask_daily_bonus_usage is true but the
                        // ask text key is missing, askDailyBonus stays true and all three strings
                        // stay null; if the flag itself is missing it stays false and the main
                        // screen opens.
                        try
                        {
                            JSONObject result = response.getJSONObject("result");
                            askDailyBonus = result.getBoolean("ask_daily_bonus_usage");
                            askText = result.getString("daily_bonus_usage_ask_text");
                            agreeText = result.getString("daily_bonus_usage_agree_text");
                            learnMore = result.getString("learn_more_link");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        if(askDailyBonus)
                        {
                            Intent i = new Intent(this, DailyBonusEarnCheckActivity.class);

                            i.putExtra("dailyBonusUsageAskText", askText);
                            i.putExtra("dailyBonusUsageAgreeText", agreeText);
                            i.putExtra("learnMoreLink", learnMore);

                            startActivity(i);
                        }
                        else
                        {
                            // otherwise go straight to the main screen
                            startActivity(new Intent(this, MainActivity.class));
                        }
                    }

                    // Runs for every successful response. Without a "result" object the activity
                    // closes without opening another screen.
                    finish();

                    break;

                case AvtAsyncTask.STAT_ERROR:
                    // Only shows a toast; the form stays open for another attempt.
                    onFail();
                    break;

                // Other statuses produce no reaction beyond hiding progress.
                case AvtAsyncTask.STAT_TIMEOUT:
                    showTimeOutDialog();
                    break;
            }
        }
    }
}
