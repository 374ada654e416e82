/*
 * Shows an explanatory text and one button. The button opens an email intent built by
 * Utils.getEmailIntent with a fixed subject and a body asking for the pin code. When that email
 * activity returns, the screen closes. A caller can swap the text by passing a string resource id
 * under HINT_TEXT_KEY.
 */
package com.zenvevo.AVTMobile.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.utils.Utils;

public class EmailVerificationActivity extends BaseActivity implements View.OnClickListener {
    public static final String HINT_TEXT_KEY = "hint_text_key";
    /**
     * Request code for the email intent; onActivityResult only acts on this code.
     */
    private static final int EMAIL_KEY = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);
        initViews();
    }

    private void initViews() {
        configureToolbar(R.id.email_activation_toolbar, R.mipmap.toolbar_close);

        TextView textView = findViewById(R.id.email_activation_text);
        textView.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        if (getIntent().hasExtra(HINT_TEXT_KEY)) {
            // The extra must be an int string resource id, because setText(int) resolves it as a
            // resource.
            textView.setText(getIntent().getIntExtra(HINT_TEXT_KEY, R.string.email_activation_text_1));
        }

        TextView btn = findViewById(R.id.email_activation_btn);
        btn.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.email_activation_btn) {
            startActivityForResult(Utils.getEmailIntent("Problem Report", "SignUp", "Please send me my pin code"), EMAIL_KEY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is not checked, so leaving the email app in any way also closes this
        // screen.
        switch (requestCode) {
            case EMAIL_KEY:
                finish();
                break;
        }
    }
}
