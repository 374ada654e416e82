/*
 * Wraps one vendor entry as a list item holding its label, icon, link, type and enabled flag, and
 * handles its clicks. The constructor requires a MainActivity, because activity-type clicks ask it
 * for an ad integrator. onItemClicked first drops clicks on disabled items, then shows an offline
 * dialog when there is no connection, and only then dispatches on the type. "webview" and
 * "browser" open mUri through WebActivity with the type as target. "activity" either starts
 * InviteFriendActivity or hands mUri to the matching ad integrator.
 */
package com.zenvevo.AVTMobile.account.freeMinutes;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.FreeCreditVendorsEntity;
import com.zenvevo.AVTMobile.activities.MainActivity;
import com.zenvevo.AVTMobile.adsIntegrator.BaseAdsIntegrator;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.AVTMobile.utils.imageLoader.ImageHelper;
import com.zenvevo.mobile.classes.WebActivity;

public class FreeCreditsItem {
    private final static String CLASS_NAME = "FreeCreditsItem";
    private static final String TYPE_WEBVIEW = "webview";
    private static final String TYPE_BROWSER = "browser";
    private static final String TYPE_ACTIVITY = "activity";

    private boolean mEnabled = true;
    private String mType;
    private String mIconUri;
    private String mLabel;
    private String mUri;
    private MainActivity mActivity;

    public FreeCreditsItem(FreeCreditVendorsEntity mFreeCreditVendorsEntity, Activity activity) throws Exception {
        // Any other Activity makes the constructor throw before a field is set, so callers must
        // handle the checked exception.
        if (!(activity instanceof MainActivity)) { throw new Exception("should be called from MainActivity"); }
        mActivity = (MainActivity) activity;
        // If a getter throws, the exception is tracked and construction still succeeds. Fields
        // read before the failure keep their values, the later ones stay null, and mEnabled stays
        // true if it was not reached.
        try {
            mType = mFreeCreditVendorsEntity.getmType();
            mIconUri = mFreeCreditVendorsEntity.getmIconUri();
            mUri = mFreeCreditVendorsEntity.getmUri();
            mLabel = mFreeCreditVendorsEntity.getmLabel();
            mEnabled = mFreeCreditVendorsEntity.isEnabled();
        } catch (Exception e) {
            AvtGoogleAnalitics.trackException(e, CLASS_NAME);
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void initFreeCreditItem(TextView itemText, ImageView itemImg) {
        itemText.setText(mLabel);
        ImageHelper.initImageViewFromUrl(mIconUri, itemImg);
    }

    public void onItemClicked() {
        if (!isEnabled()) { return; }
        if (!App.getInstance().isOnline()) { DialogUtils.showOfflineDialog(mActivity); return; }
        if (TYPE_WEBVIEW.equals(mType)) {
            processWebViewClick(TYPE_WEBVIEW);
        } else if (TYPE_BROWSER.equals(mType)) {
            processWebViewClick(TYPE_BROWSER);
        } else if (TYPE_ACTIVITY.equals(mType)) {
            // A null or unrecognized type matches no branch, so the click does nothing.
            processActivityClick();
        }
    }

    private void processWebViewClick(final String target) {
        WebActivity.openWebView(mActivity, mUri, mLabel, target);
    }

    private void processActivityClick() {
        // Only this exact value opens the invite screen. Any other value is used as the ad key,
        // and when no integrator is returned for it, the click does nothing.
        if ("invite_friend".equals(mUri)) {
            Intent intent = new Intent(mActivity, InviteFriendActivity.class);
            mActivity.startActivity(intent);
        } else {
            BaseAdsIntegrator adIntegrator = mActivity.getAdIntegrator(mUri);
            if (adIntegrator != null) { adIntegrator.tryToShow(mUri); }
        }
    }
}
