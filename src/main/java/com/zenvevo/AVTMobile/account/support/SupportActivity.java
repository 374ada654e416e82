/*
 * Shows two support routes, live chat and email by problem category, using labels and hints from
 * SupportInfo. onCreate fills the four texts and wires both route views to onClick. It also builds
 * the category adapter once from a string array resource, so every dialog reuses the same list.
 * Chat opens WebActivity with the configured chat address, but only when the app reports being
 * online. Email shows a category dialog, and the chosen row launches ProblemDescriptionActivity
 * with that category.
 */
package com.zenvevo.AVTMobile.account.support;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.AVTMobile.utils.Utils;
import com.zenvevo.mobile.classes.WebActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SupportActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The dialog's click index is looked up in this list, so it must stay in the same order as the
     * adapter built from it.
     */
    private List<String> categories;
    private ProblemCathegoryAdapter adapter;
    private SupportInfo supportInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        configureToolbar(R.id.support_toolbar, R.mipmap.toolbar_close);
        TextView textView;
        Typeface typeface = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR);
        supportInfo = new SupportInfo();

        textView = findViewById(R.id.support_live_chat);
        textView.setTypeface(typeface);
        textView.setText(supportInfo.getChatLabel());
        textView.setOnClickListener(this);

        textView = findViewById(R.id.support_problem_cat);
        textView.setTypeface(typeface);
        textView.setText(supportInfo.getEmailLabel());
        textView.setOnClickListener(this);

        textView = findViewById(R.id.support_live_chat_desc);
        textView.setTypeface(typeface);
        textView.setText(supportInfo.getChatHint());

        textView = findViewById(R.id.support_problem_cat_desc);
        textView.setTypeface(typeface);
        textView.setText(supportInfo.getEmailHint());

        textView = findViewById(R.id.or_text);
        textView.setTypeface(typeface);

        // Arrays.asList returns a fixed-size view of the array, and wrapping it in an ArrayList
        // gives a resizable list.
        categories = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.problem_categories)));
        adapter = new ProblemCathegoryAdapter(this, R.layout.support_item, R.id.problem_category_list_text, categories);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.support_live_chat:
                openWebView();
                break;
            case R.id.support_problem_cat:
                showProblemCatDialog();
                break;
        }
    }

    private void showProblemCatDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(getString(R.string.dialog_cancel), (dialogInterface, i) -> dialogInterface.dismiss());
            // The index is the row position in the adapter. It matches categories because the
            // adapter was built from that same list.
            builder.setAdapter(adapter, (dialogInterface, index) -> {
                Intent intent = new Intent(SupportActivity.this, ProblemDescriptionActivity.class);
                // This key must match the one ProblemDescriptionActivity reads in init.
                intent.putExtra("problem_type", categories.get(index));
                startActivity(intent);
            });

       // The dialog is created before it is shown so that its list view can get the divider
       // drawable and a 1-pixel height first.
       final AlertDialog dialog = builder.create();
        dialog.getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));
        dialog.getListView().setDividerHeight(1);

        // Pre-Lollipop dialogs get the cancel button styled by hand
        if (!Utils.hasLollipop()) {
            // The dialog's buttons can be reached only after it is shown, so the styling runs in
            // the show listener.
            dialog.setOnShowListener(dialogInterface -> {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;

                Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                button.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
                button.setTextColor(getResources().getColor(R.color.text_light_blue));
                button.setBackgroundResource(R.drawable.list_item_bg);
            });
        }
        dialog.show();
    }

    private void openWebView() {
        if(App.getInstance().isOnline()) {
            Intent intent = new Intent(SupportActivity.this, WebActivity.class);
            Uri uri = supportInfo.getChatUri();
            // A null address makes the tap do nothing. That happens when the stored support JSON
            // failed before the chat URL was parsed.
            if(uri != null) {
                intent.setData(uri);
                startActivity(intent);
            }
        }else {
            // When offline, the app shows a dialog and opens no page.
            DialogUtils.showOfflineDialog(this);
        }
    }
}
