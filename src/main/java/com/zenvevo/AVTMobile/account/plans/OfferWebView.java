/*
 * Opens an offer page inside a WebView. The target URL is the "buyUrl" intent extra followed by
 * the stored phone number, the current hash and a fixed "1", joined by slashes. JavaScript is
 * turned on before loading, and the progress bar is hidden when a page finishes. Back steps
 * through the WebView's history before leaving the activity, while the close icon finishes it at
 * once.
 */
package com.zenvevo.AVTMobile.account.plans;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.Preferences;
import com.zenvevo.AVTMobile.R;

public class OfferWebView extends AppCompatActivity {
    private WebView offerWebview;
    private ProgressBar webProgressbar;
    private ImageView closeWebView;
    private TextView toolbarTitle;
    private String buyUrl;
    private String number;
    private String hashCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_web_view);

        offerWebview = findViewById(R.id.offer_webview);
        webProgressbar = findViewById(R.id.web_progressbar);
        closeWebView = findViewById(R.id.close_webview);
        toolbarTitle = findViewById(R.id.toolbar_title);

        buyUrl = getIntent().getStringExtra("buyUrl");
        number = App.getInstance().getPreferences().getPhoneNumber();

        toolbarTitle.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_MEDIUM));
        // If reading the hash throws, the error is only printed and hashCode stays null, so the
        // URL carries the text "null" in that segment.
        try {
            hashCode = new Preferences(this).getCurrentHash();
        } catch (Exception e) {
            e.printStackTrace();
        }

        offerWebview.getSettings().setJavaScriptEnabled(true);
        offerWebview.loadUrl(getUrl());

        offerWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                OfferWebView.this.webProgressbar.setVisibility(View.GONE);

            }

        });

        closeWebView.setOnClickListener(closeGoBack);

    }

    @Override
    public void onBackPressed() {
        // Back closes the activity only when the WebView has no earlier page.
        if (offerWebview.canGoBack()) {
            offerWebview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private String getUrl() {

        // For buyUrl "base", number "555" and hash "ab" this gives "base/555/ab/1".
        return buyUrl + "/" + number + "/" + hashCode + "/1";

    }

    private final View.OnClickListener closeGoBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };


}
