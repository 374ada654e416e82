/*
 * Screen that shows question and agree texts taken from intent extras, plus three buttons and an
 * optional link. Yes sends the flag earn_credits_mode=1 through NewAsyncTaskManager behind a
 * progress dialog. The result arrives in onAsyncTaskFinished through the listener registration
 * BaseActivity makes in onCreate, and on success the first flow view is swapped for the second. No
 * and the third button both open MainActivity and finish this screen; No opens it on the calls
 * tab.
 */
package com.zenvevo.AVTMobile.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.asyncTasks.AvtAsyncTask;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.setUserFlagsTask;
import com.zenvevo.AVTMobile.utils.DialogUtils;

import org.json.JSONObject;

public class DailyBonusEarnCheckActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Held so the task result can dismiss it; null until Yes is tapped.
     */
    private ProgressDialog progressDialog;
    /**
     * Null when the extra is absent, and then the link view is never shown or made clickable.
     */
    private String learnMoreLink;
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Typeface robotoRegularFont = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR);
        setContentView(R.layout.activity_daily_bonus_check);
        String agreeText = null, askText = null;
        TextView textView;
        Bundle bundle = getIntent().getExtras();
        // Extras are optional; a missing text leaves the layout's own text in place.
        if (bundle != null) {
            askText = bundle.getString("dailyBonusUsageAskText");
            if (askText != null) {
                textView = findViewById(R.id.activity_daily_bonus_text);
                if (textView != null){
                    textView.setText(askText);
                }
            }

            agreeText = bundle.getString("dailyBonusUsageAgreeText");
            if (agreeText != null) {
                textView = findViewById(R.id.activity_daily_bonus_agree_text);
                if (textView != null){
                    textView.setText(agreeText);
                }
            }

            learnMoreLink = bundle.getString("learnMoreLink");
        }
        Button button;
        button = findViewById(R.id.daily_bonus_check_yes);
        button.setTypeface(robotoRegularFont);
        button.setOnClickListener(this);
        button = findViewById(R.id.daily_bonus_check_no);
        button.setTypeface(robotoRegularFont);
        button.setOnClickListener(this);
        button = findViewById(R.id.daily_bonus_check_got_id);
        button.setTypeface(robotoRegularFont);
        button.setOnClickListener(this);

        // The view gets its underline and click listener only when a link was passed, so onClick
        // never parses a null link.
        if (learnMoreLink != null) {
            textView = findViewById(R.id.adbc_learn_more_link);
            textView.setTypeface(robotoRegularFont);
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            textView.setOnClickListener(this);
            textView.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Opens the learnMoreLink passed in the extras.
            case R.id.adbc_learn_more_link: {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(learnMoreLink)));
                break;
            }
            case R.id.daily_bonus_check_yes:
                // The progress dialog stays up until onAsyncTaskFinished handles SET_USER_FLAGS.
                progressDialog = DialogUtils.showProgressDialog(this, getString(R.string.login_please_wait), false);
                NewAsyncTaskManager.getInstance().runAsyncTask(new setUserFlagsTask("earn_credits_mode", "1"));
                break;
            case R.id.daily_bonus_check_no: {
                Intent intent = new Intent(this, MainActivity.class);
                // Same target as the third button, but this one lands MainActivity on its calls
                // tab.
                intent.putExtra("landing_tab", "calls");
                startActivity(intent);
                finish();
                break;
            }
            case R.id.daily_bonus_check_got_id: {
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            }
        }
    }

    private void dismissProgressDialog() {
        // Does nothing if Yes was never tapped or the dialog is already gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onAsyncTaskFinished(AvtTask taskName, JSONObject response, int status) {
        // The flow switches once the server has taken the flag; otherwise the question stays.
        if (taskName == AvtTask.SET_USER_FLAGS) {
            dismissProgressDialog();
            // A failed status, a missing body or an error key all count as failure; the progress
            // dialog is already dismissed and the first flow stays visible, so Yes can be tapped
            // again.
            if (status != AvtAsyncTask.STAT_SUCCESSFUL || response == null || response.has("error")) {
                DialogUtils.showSomethingWentWrong(this);
                return;
            }

            findViewById(R.id.activity_daily_bonus_check_flow1).setVisibility(View.GONE);
            findViewById(R.id.activity_daily_bonus_check_flow2).setVisibility(View.VISIBLE);
        }
    }
}
