/*
 * Represents one account menu entry parsed from JSON (type, icon, url, label) and performs its
 * action on tap. Depending on type it opens url in a web view or browser, starts an activity
 * chosen by url, or switches the tab pager to the tab named by url. Links containing @number,
 * @porta_account_id or @udid get those filled from preferences or the device id, plus a target
 * query parameter.
 */
package com.zenvevo.AVTMobile.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.Preferences;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.billing.BillingActivity;
import com.zenvevo.AVTMobile.account.getRates.GetRatesActivity;
import com.zenvevo.AVTMobile.account.login.LoginActivity;
import com.zenvevo.AVTMobile.account.settings.SettingsActivity;
import com.zenvevo.AVTMobile.account.support.SupportActivity;
import com.zenvevo.AVTMobile.account.topUp.TopUpFragment;
import com.zenvevo.AVTMobile.activities.BaseFragment;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.slidingTabs.SlidingTabLayout;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.AVTMobile.utils.imageLoader.ImageHelper;
import com.zenvevo.mobile.classes.WebActivity;
import com.zenvevo.mobile.slidingTabs.ViewPagerAdapter;

import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

class AccountItem{

    private static final String CLASS_NAME = "AccountItem";

    /**
     * Values of type that onItemClicked matches.
     */
    private static final String TYPE_WEBVIEW = "webview";

    private static final String TYPE_ACTIVIRY = "activity";
    
    private static final String	TYPE_ACTIVIRY_TAB	= "activity_tab";
    
    private static final String TYPE_BROWSER = "browser";

    private final BaseFragment mFragment;

    private String mType;

    private String mIconUri;

    private String mUri;

    private String mLabel;

    /**
     * Keys are read in order; the first missing one throws, is reported, and leaves its field and
     * every later one null, so a missing url leaves mUri and mLabel null.
     */
    public AccountItem(JSONObject item, BaseFragment fragment) {
	mFragment = fragment;
	try {
	    mType = item.getString("type");
	    mIconUri = item.getString("icon");
	    mUri = item.getString("url");
	    mLabel = item.getString("label");
	} catch (Exception e) {
	    AvtGoogleAnalitics.trackException(e, CLASS_NAME);
	}
    }

    /**
     * Maps url to a class by exact name; an unknown name gives null, and the tap is then ignored.
     */
    private Class<?> getIntentClass() {
	if ("billing".equals(mUri)) {
	    return BillingActivity.class;
	} else if ("free_minutes".equals(mUri)) {
	    return LoginActivity.class;
	} else if ("rates".equals(mUri)) {
	    return GetRatesActivity.class;
	} else if ("settings".equals(mUri)) {
	    return SettingsActivity.class;
	} else if ("support".equals(mUri)) {
	    return SupportActivity.class;
	} else if ("top_up".equals(mUri)) {
		return TopUpFragment.class;
	}
	return null;
    }
    
    /**
     * Only the settings entry works offline.
     */
    private boolean needInternet() {
    return !("settings".equals(mUri));
    }

    public void initAccountRow(TextView textView, ImageView icon) {
	textView.setText(mLabel);
	ImageHelper.initImageViewFromUrl(mIconUri, icon);
    }

    /**
     * Only links with a placeholder go through createUri, which also appends the target parameter;
     * plain links are parsed as they are.
     */
    private Uri getUri() {
	if(mUri.contains("@number") || mUri.contains("@porta_account_id") || mUri.contains("@udid")) {
	    return createUri(mUri, mType);
	}
	return Uri.parse(mUri);
    }
    
    public void onItemClicked() {
	if (!App.getInstance().isOnline() && needInternet()) {
	    DialogUtils.showOfflineDialog(mFragment.getActivity());
	    return;
	}
	// An item whose url is missing from its JSON has no page to open.
	if (TYPE_WEBVIEW.equals(mType) && mUri != null) {
	    WebActivity.openWebView(mFragment.requireActivity(), getUri(), mLabel, TYPE_WEBVIEW);
	} else if (TYPE_BROWSER.equals(mType) && mUri != null) {
	    WebActivity.openWebView(mFragment.requireActivity(), getUri(), mLabel, TYPE_BROWSER);
	} else if (TYPE_ACTIVIRY.equals(mType) && !"top_up".equals(mUri)) {
	    Class<?> intentClass = getIntentClass();
	    if (intentClass != null) {
		Intent intent = new Intent(mFragment.getActivity(), intentClass);
		mFragment.startActivity(intent);
	    }
	} else if (TYPE_ACTIVIRY_TAB.equals(mType) || "top_up".equals(mUri)) {
	// Tab items, and top_up (a tab page, not an activity), switch the pager to the tab named by url.
	SlidingTabLayout slidingTabLayout = (SlidingTabLayout) mFragment.getActivity().findViewById(R.id.tabs);
	if (slidingTabLayout != null) {
	    ViewPager viewPager = slidingTabLayout.getmViewPager();
	    if (viewPager != null) {
		viewPager.setCurrentItem(ViewPagerAdapter.Companion.tabNameToId(mUri));
	    }
	}
	}
    }
    
    private Uri createUri(String path, String target) {
	if (path == null || path.equalsIgnoreCase("null") || path.equalsIgnoreCase("")) {
	    return null;
	}

        TelephonyManager telephonyManager = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        Preferences preferences = App.getInstance().getPreferences();

        String fixPath = path;
        String phone = preferences.getPhoneNumber();
        if (phone != null) {
	fixPath = path.replace("@number", phone.replace("+", ""));
    }
        String pin = preferences.getPinCode();
        if (pin != null) {
	fixPath = fixPath.replace("@porta_account_id", pin);
        }

    String openUDID;
    // OpenUDID when it is initialized; otherwise the telephony device id.
    if (OpenUDID_manager.isInitialized()) {
	openUDID = OpenUDID_manager.getOpenUDID();
    } else {
	openUDID = telephonyManager.getDeviceId();
    }

    if (openUDID != null) {
	fixPath = fixPath.replace("@udid", openUDID);
    }
    return Uri.parse(fixPath + (target != null ? ((fixPath.contains("?")) ? "&" : "?") + "target=" + target : ""));
}
}
