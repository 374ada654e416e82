/*
 * Shows the invite-friend screen. onCreate sets the layout and toolbar, then initViews builds a
 * ListView with three parts. The header shows the share code, the invite code and the description
 * title, the rows are the descriptions, and the footer opens the details page. All texts come from
 * InviteFriendsInfo, whose getInstance re-reads preferences on each call. The activity is the one
 * click listener for the SMS, email and share buttons and for the footer, and onClick dispatches
 * by view id. Sending by SMS falls back to email when no app can take the SMS intent.
 */
package com.zenvevo.AVTMobile.account.freeMinutes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.InviteDetails;
import com.zenvevo.AVTMobile.account.InviteDetailsAdapter;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.Utils;
import com.zenvevo.mobile.classes.WebActivity;

import java.util.ArrayList;

public class InviteFriendActivity extends BaseActivity implements View.OnClickListener {
    private static final String CLASS_NAME = "InviteFriendActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);

        configureToolbar(R.id.invite_toolbar, R.mipmap.toolbar_close);
        initViews();
    }

    private void initViews() {
        Typeface robotoMidium = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_MEDIUM);
        Typeface tahomaTypeFace = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.TAHOMA);

        // Header and footer are inflated without a parent. The ListView adopts them below as its
        // header and footer views.
        View header = LayoutInflater.from(this).inflate(R.layout.invite_details_header, null);
        View footer = LayoutInflater.from(this).inflate(R.layout.invite_details_footer, null);
        // A footer click reaches onClick with the footer's own id, which is expected to be
        // invite_details_footer.
        footer.setOnClickListener(this);

        TextView shareCodeTextView = header.findViewById(R.id.invite_share_code);
        shareCodeTextView.setTypeface(tahomaTypeFace);
        shareCodeTextView.setText(InviteFriendsInfo.getInstance().getShareCode());

        TextView codeTextView = header.findViewById(R.id.invite_code);
        codeTextView.setTypeface(tahomaTypeFace);
        codeTextView.setText(InviteFriendsInfo.getInstance().getCode());

        TextView getTextView = header.findViewById(R.id.invite_get);
        getTextView.setTypeface(tahomaTypeFace);
        getTextView.setText(InviteFriendsInfo.getInstance().getDescs_title());

        ListView list = findViewById(R.id.invite_desc);
        // Header and footer are added before setupList calls setAdapter. On older Android
        // versions, adding a header after the adapter is set throws.
        list.addHeaderView(header);
        list.addFooterView(footer);
        setupList(list);

        ((TextView) header.findViewById(R.id.invite_sms_text)).setTypeface(robotoMidium);
        ((TextView) header.findViewById(R.id.invite_email_text)).setTypeface(robotoMidium);

        findViewById(R.id.invite_sms_btn).setOnClickListener(this);
        findViewById(R.id.invite_email_btn).setOnClickListener(this);
        findViewById(R.id.invite_share_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.invite_email_btn:
                sendEmail();
                break;

            case R.id.invite_sms_btn:
                sendSMS();
                break;

            case R.id.invite_share_btn:
                shareOther();
                break;

            case R.id.invite_details_footer:
                openDetails();
                break;
        }
    }

    private void setupList(ListView list) {
        ArrayList<InviteDetails> details = new ArrayList<InviteDetails>();
        // getDescs returns an empty list when the descriptions are missing or unreadable. In that
        // case count is 0, and the list shows only the header and footer.
        int count = InviteFriendsInfo.getInstance().getDescs().size();
        for (int i = 0; i < count; i++) {
            details.add(new InviteDetails(InviteFriendsInfo.getInstance().getDescs().get(i)));
        }

        // The adapter receives the application context rather than the activity.
        list.setAdapter(new InviteDetailsAdapter(getApplicationContext(), details));
    }

    private void shareOther() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, InviteFriendsInfo.getInstance().getOtherText());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, InviteFriendsInfo.getInstance().getOtherTitle());
        sendIntent.setType("text/plain");
        // The chooser lists apps that accept text/plain, and its title comes from the string
        // resource.
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.invite_chose_share)));
    }

    private void sendSMS() {
        try {
            // If no app handles the SMS intent, the ActivityNotFoundException is tracked and the
            // email flow runs instead.
            Utils.sendInviteSms(this, "");
        } catch (ActivityNotFoundException ex) {
            trackException(ex);
            sendEmail();
        }
    }

    private void sendEmail() {
        String title = InviteFriendsInfo.getInstance().getEmailSubject();
        String text = InviteFriendsInfo.getInstance().getEmailBody();
        // A mailto URI with an empty address makes ACTION_SENDTO match only email apps and leaves
        // the recipient to the user.
        Intent sendTo = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        sendTo.putExtra(Intent.EXTRA_SUBJECT, title);
        // The email body is stored as HTML and converted to styled text so it shows formatted in
        // the mail app.
        sendTo.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
        startActivity(Intent.createChooser(sendTo, getString(R.string.invite_chose_mail_cl)));
    }

    private void openDetails() {
        try {
            // A missing details_link leaves the URL null. The NullPointerException this causes is
            // caught below and tracked, so the click then does nothing.
            Uri uri = Uri.parse(InviteFriendsInfo.getInstance().getDetailsUrl());
            WebActivity.openWebView(getInstance(), uri, getString(R.string.activity_invite_friends), "webview");
        } catch (NullPointerException ex) {
            trackException(ex);
        }
    }

    private static void trackException(Throwable ex) {
        AvtGoogleAnalitics.trackException(ex, CLASS_NAME);
    }

}
