/*
 * Collects a free-text description for a support category chosen earlier and passes it to an email
 * intent. init reads the category from the launching intent's "problem_type" extra and shows it,
 * upper-cased, after the title text. A click on the send text starts the email intent for a
 * result, but only when the description is not empty. onStop and onResume track whether another
 * activity covered this one, and onActivityResult uses that flag to finish only after the mail
 * client was really shown.
 */
package com.zenvevo.AVTMobile.account.support;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.utils.Utils;

public class ProblemDescriptionActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Request code that links the email intent's result back to onActivityResult.
     */
    private static final int SEND_EMAIL_CODE = 501;
    private String problemType = "";
    private EditText descriptionEditText;
    /**
     * Set in onStop and cleared in onResume. onActivityResult runs before onResume, so when it is
     * checked the flag still holds the value set in onStop.
     */
    private boolean mailClientOpened = false;
    private App mApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_description);
        mApp = App.getInstance();
        init();
    }

    private void init() {
        configureToolbar(R.id.problem_desc_toolbar, R.mipmap.toolbar_close);
        problemType = getIntent().getExtras().getString("problem_type");

        TextView textView = findViewById(R.id.problem_desc_title);
        textView.setTypeface(mApp.getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        textView.setText(String.format("%s %s", getString(R.string.problem_selected_type_text), problemType).toUpperCase());

        textView = findViewById(R.id.problem_desc_btn_textview);
        textView.setTypeface(mApp.getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        textView.setOnClickListener(this);

        descriptionEditText = findViewById(R.id.problem_desc_edittext);
        descriptionEditText.setTypeface(mApp.getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mailClientOpened = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mailClientOpened = true;
    }

    @Override
    public void onClick(View v) {
        String problemDescriptionBody = descriptionEditText.getText().toString();
        // An empty field does nothing and shows no message. Text made only of spaces still passes
        // this check.
        if(problemDescriptionBody.length() > 0) {
            Intent intent = Utils.getEmailIntent("Problem Report", problemType, problemDescriptionBody);
            startActivityForResult(intent, SEND_EMAIL_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Close only if the mail client was actually shown (this activity was stopped)
        if(SEND_EMAIL_CODE == requestCode && mailClientOpened) {
            finish();
        }
    }
}
