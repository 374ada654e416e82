/*
 * Builds the account tab as one list: the header shows balance, status level, a subscribe button,
 * an invite button and stored user notifications; the rows are menu entries read from preferences;
 * and the footer resets the account. onCreateView registers for task results and starts an
 * account-info fetch before building the views. onAsyncTaskFinished then refills the header from
 * preferences, so the header always renders whatever the preferences hold at that moment. Clicks
 * on header controls all go through the single onClick switch, and the listener registration is
 * undone in onDestroyView.
 */
package com.zenvevo.AVTMobile.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.fragment.app.FragmentActivity;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.Preferences;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.freeMinutes.InviteFriendActivity;
import com.zenvevo.AVTMobile.account.getRates.GetRatesActivity;
import com.zenvevo.AVTMobile.account.payments.BuyCreditActivity;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.activities.BaseFragment;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetAccountInfoTask;
import com.zenvevo.AVTMobile.authentication.models.LogoutThreadsResponse;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.slidingTabs.SlidingTabLayout;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.AVTMobile.utils.Utils;
import com.zenvevo.mobile.api.AuthenticationApi;
import com.zenvevo.mobile.classes.WebActivity;
import com.zenvevo.mobile.network.ThreadsNetworkModule;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = AccountFragment.class.getName();

    /**
     * Default for target, used with the subscribe link until the status JSON supplies its own
     * value.
     */
    private static final String TARGET_WEBVIEW = "webview";

    /**
     * Key in the invite JSON whose true value shows the invite button.
     */
    private static final String INVITE_ENABLE = "enable";

    /**
     * Key in the invite JSON holding the invite button text.
     */
    private static final String INVITE_LABEL = "label";

    /**
     * Tag sent with exceptions that trackException reports to analytics.
     */
    private static final String CLASS_NAME = "AccountFragment";

    private TextView balanceTv;

    private TextView levelNameTv;

    private ProgressBar levelProgress;

    private TextView minutesLeftTv;

    private TextView subscribeForTv;

    private TextView balanceCurrency;

    private TextView subscribeForSuffixTv;

    private View inviteBtn;

    private TextView inviteTv;

    /**
     * Link opened by the subscribe button; it stays null until status JSON with button_show true
     * is parsed, and onClick does nothing without it.
     */
    private Uri subscribeUrl;

    private View refreshBtn;

    private View refreshLoader;

    /**
     * Subscribe title and suffix joined together, passed as the web page title.
     */
    private String subscribeWebviewLabel;
    
    /**
     * Passed to WebActivity with the subscribe link; once set from JSON it keeps that value across
     * later refreshes, because setAccountValues never resets it.
     */
    private String target = TARGET_WEBVIEW;
    
    private View subscribeBtn;

    /**
     * Values of the NotificationTypes annotation; they choose the card styling and are passed to
     * removeUserNotification when a card is closed.
     */
    public static final int USER_NOTIFICATION_TYPE_OK = 1;

    public static final int USER_NOTIFICATION_TYPE_WARNING = 2;

    /**
     * Limits the type parameter of drawAndGetNotification to the two constants at compile time;
     * SOURCE retention keeps the annotation out of the class file.
     */
    @IntDef({USER_NOTIFICATION_TYPE_OK, USER_NOTIFICATION_TYPE_WARNING})
    @Retention(RetentionPolicy.SOURCE)
    private @interface NotificationTypes {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	final View view = inflater.inflate(R.layout.fragment_account, container, false);
	// Registered before the task is started so that its result can reach onAsyncTaskFinished.
	NewAsyncTaskManager.getInstance().addAsyncTaskStatusListener(this);
	NewAsyncTaskManager.getInstance().runAsyncTask(new GetAccountInfoTask(getContext()));
	// The header is filled from preferences already stored, so values show before the fetch
	// returns.
	initViews(view);

	return view;
    }

    @Override
    public void onDestroyView() {
	super.onDestroyView();
	// Stops task results from arriving after the views held in fields are gone.
	NewAsyncTaskManager.getInstance().removeAsyncTaskStatusListener(this);
    }


    /**
     * Binds header views to fields and listeners, then builds the list and fills it; every field
     * must be assigned here before setAccountValues runs, since it reads all of them.
     */
    private void initViews(View view) {
	//List header:
	final View header = getActivity().getLayoutInflater().inflate(R.layout.account_fr_header, null);
	// Notification cards go into the header's container before any other header view is set up.
	drawNotifications(header);

	final Typeface typeface = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR);

	final TextView currencyTv = header.findViewById(R.id.acc_credit_currency);
	currencyTv.setTypeface(typeface);
	balanceTv = header.findViewById(R.id.acc_balance);
	balanceTv.setTypeface(typeface);
	// Same view as currencyTv, kept in a field so setAccountValues can write the currency.
	balanceCurrency = header.findViewById(R.id.acc_credit_currency);

	header.findViewById(R.id.acc_balance_refresh).setOnClickListener(this);

	final TextView buyCreditBtn = header.findViewById(R.id.acc_buy_credit_btn);
	buyCreditBtn.setTypeface(typeface);
	buyCreditBtn.setOnClickListener(this);

	final TextView currentLevelHint = header.findViewById(R.id.acc_current_level_hint);
	currentLevelHint.setTypeface(typeface);

	levelNameTv = header.findViewById(R.id.acc_actual_level);
	levelNameTv.setTypeface(typeface);

	levelProgress = header.findViewById(R.id.acc_progress);

	minutesLeftTv = header.findViewById(R.id.acc_level_minutes_left);
	minutesLeftTv.setTypeface(typeface);
	minutesLeftTv.setOnClickListener(this);

	subscribeBtn = header.findViewById(R.id.acc_level_subscribe_layout);
	subscribeBtn.setOnClickListener(this);

	subscribeForTv = header.findViewById(R.id.acc_level_subscribe_for);
	subscribeForTv.setTypeface(typeface);

	subscribeForSuffixTv = header.findViewById(R.id.acc_level_subscribe_for_suffix);
	subscribeForSuffixTv.setTypeface(typeface);

	// The refresh button and its loader swap visibility: onClick hides the button while the fetch
	// runs, and setAccountValues shows it again.
	refreshBtn = header.findViewById(R.id.acc_balance_refresh);
	refreshBtn.setOnClickListener(this);
	refreshLoader = header.findViewById(R.id.acc_balance_refresh_loader);

	inviteBtn = header.findViewById(R.id.acc_invite_layout);
	inviteBtn.setOnClickListener(this);
	inviteTv = header.findViewById(R.id.acc_invite_text);
	inviteTv.setTypeface(typeface);

	// List items with header and reset footer:
	setupList(view, header);

	//set data
	setAccountValues();
    }

    /**
     * Builds one dismissible notification card and returns it, or null when the fragment is not
     * attached, in which case drawNotifications skips it. Closing the card removes it from the
     * header and from preferences.
     */
    private RelativeLayout drawAndGetNotification(final String notificationString, View header, @NotificationTypes final int type) {
	final FragmentActivity ctx = getActivity();
	if (ctx == null) {
	    return null;
	}

	final RelativeLayout notificationLayout = new RelativeLayout(ctx);
	notificationLayout.setGravity(Gravity.CENTER);
	final RelativeLayout.LayoutParams notificationLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	// Margins of 6 dp on left, top and right with none at the bottom, so stacked cards are
	// separated by each card's top margin.
	int margin = Utils.dpToPx(ctx, 6);
	notificationLayoutParams.setMargins(margin, margin, margin, 0);
	notificationLayout.setLayoutParams(notificationLayoutParams);

	final TextView notificationRow = new TextView(ctx);
	final int padding = Utils.dpToPx(ctx, 15);
	final RelativeLayout.LayoutParams notificationRowLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	notificationRow.setLayoutParams(notificationRowLayoutParams);
	notificationRow.setTextSize(Utils.sp2px(ctx, 7));
	notificationRow.setPadding(padding, padding, padding, padding);

	// Only USER_NOTIFICATION_TYPE_OK gets the ok colors and background; any other value takes the
	// warning style.
	if (type == USER_NOTIFICATION_TYPE_OK) {
	    notificationRow.setTextColor(Color.parseColor("#155724"));
	    notificationRow.setBackground(getResources().getDrawable(R.drawable.round_corner_ok_alert));
	} else {
	    notificationRow.setTextColor(Color.parseColor("#a94442"));
	    notificationRow.setBackground(getResources().getDrawable(R.drawable.round_corner_warning_alert));
	}

	notificationRow.setText(notificationString);
	// Text goes in at index 0 so the close button added next is drawn over it in the top right
	// corner.
	notificationLayout.addView(notificationRow, 0);

	final Button closeButton = new Button(ctx);
	final RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	// Pins the close button to the top right corner.
	closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
	closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
	closeButton.setLayoutParams(closeButtonLayoutParams);

	closeButton.setText("X");
	closeButton.setTextColor(Color.parseColor("#000000"));
	closeButton.setTextSize(Utils.sp2px(ctx, 4));
	closeButton.setHeight(Utils.dpToPx(ctx, 20));
	closeButton.setWidth(Utils.dpToPx(ctx, 20));
	closeButton.setBackground(getResources().getDrawable(R.drawable.round_corner_close_button));
	// Zero minimums let the 20 dp width and height take effect instead of the Button's default
	// minimum size.
	closeButton.setMinimumHeight(Utils.dpToPx(ctx, 0));
	closeButton.setMinimumWidth(Utils.dpToPx(ctx, 0));
	closeButton.setPadding(0, 0, 0, 0);

	notificationLayout.addView(closeButton, closeButtonLayoutParams);

	// The container is looked up once here and captured by the close listener.
	final LinearLayout notifications = header.findViewById(R.id.account_notifications);
	closeButton.setOnClickListener(v -> {
	    notifications.removeView(notificationLayout);
	    SlidingTabLayout tabs = (SlidingTabLayout) getActivity().findViewById(R.id.tabs);
	    // The text and type identify the stored entry; a return of 0 is taken as no notifications
	    // left, and the account tab's badge is then removed.
	    if (App.getInstance().getPreferences().removeUserNotification(notificationString, type) == 0) {
		tabs.addRemoveAccountTabImageNotification(false);
	    }
	});

	return notificationLayout;
    }

    /**
     * Adds a card for every stored notification, OK ones first and then warnings, each group in
     * its set's iteration order; a null set is skipped.
     */
    private void drawNotifications(View header) {
	Preferences preferences = App.getInstance().getPreferences();
	Set<String> notificationsOk = preferences.getAccountOkNotifications();
	Set<String> notificationsWarning = preferences.getAccountWarningNotifications();
	LinearLayout notifications = header.findViewById(R.id.account_notifications);

	if (notificationsOk != null) {
	    for (String notification : notificationsOk) {
		RelativeLayout relativeLayout = drawAndGetNotification(notification, header, USER_NOTIFICATION_TYPE_OK);
		if (relativeLayout != null) {
		    notifications.addView(relativeLayout);
		}
	    }
	}
	if (notificationsWarning != null) {
	    for (String notification : notificationsWarning) {
		RelativeLayout relativeLayout = drawAndGetNotification(notification, header, USER_NOTIFICATION_TYPE_WARNING);
		if (relativeLayout != null) {
		    notifications.addView(relativeLayout);
		}
	    }
	}
    }

    /**
     * Refills the header from preferences; it runs at creation and after each finished startup or
     * account-info task, and it also ends the refresh spinner started in onClick.
     */
    private void setAccountValues() {
	final Preferences preferences = App.getInstance().getPreferences();

	refreshBtn.setVisibility(View.VISIBLE);
	refreshLoader.setVisibility(View.GONE);

	balanceTv.setText(preferences.getBalance());
	balanceCurrency.setText(preferences.getBalanceCurrency());

	try {
	    // Status JSON keys are optional; a missing display_name or hint leaves that view as it
	    // was, while a missing fill hides the progress bar.
	    JSONObject accountJsonObject = App.getInstance().getPreferences().getAccountStatusDetails();
	    if (accountJsonObject.has("display_name")) {
		levelNameTv.setTextColor(App.getInstance().getPreferences().getStatusLableColor());
		levelNameTv.setText(accountJsonObject.getString("display_name"));
	    }
	    if (accountJsonObject.has("fill")) {
		levelProgress.setVisibility(View.VISIBLE);
		// fill is a fraction and the cast truncates, so 0.427 becomes 42.
		int progress = (int) (accountJsonObject.getDouble("fill") * 100);
		levelProgress.setProgress(progress);
	    } else {
		levelProgress.setVisibility(View.GONE);
	    }
	    if (accountJsonObject.has("hint")) {
		minutesLeftTv.setVisibility(View.VISIBLE);
		minutesLeftTv.setText(Html.fromHtml(accountJsonObject.getString("hint")));
	    }
	    // button_show defaults to false, so status JSON without it hides the subscribe button.
	    boolean buttonShow = false;
	    if(accountJsonObject.has("button_show")) {
		buttonShow = accountJsonObject.getBoolean("button_show");
	    }
	    if (buttonShow) {
		subscribeBtn.setVisibility(View.VISIBLE);
		// getString throws when a key is absent; the catch below then ends the block, and the
		// fields assigned later keep their previous values.
		final String subscribeFirstString = accountJsonObject.getString("button_title");
		final String subscribeSecondString = accountJsonObject.getString("button_title_suffix");
		// For example, title "Subscribe for " and suffix "5" give "Subscribe for 5".
		subscribeWebviewLabel = String.format("%s%s", subscribeFirstString, subscribeSecondString);
		if(accountJsonObject.has("target")) {
		    target = accountJsonObject.getString("target");
		}
		subscribeForTv.setText(subscribeFirstString);
		subscribeForSuffixTv.setText(subscribeSecondString);
		subscribeUrl = Uri.parse(accountJsonObject.getString("button_link"));
	    } else {
		subscribeBtn.setVisibility(View.GONE);
	    }

	} catch (Exception ignored) {

	}

	// The button is shown only when enable is present and true; this block never hides it again.
	try {
	    JSONObject inviteJsonObject = App.getInstance().getPreferences().getAccountInviteDetails();
	    if(inviteJsonObject.has(INVITE_ENABLE) && inviteJsonObject.getBoolean(INVITE_ENABLE)) {
    		inviteBtn.setVisibility(View.VISIBLE);
		if(inviteJsonObject.has(INVITE_LABEL)) {
    		    inviteTv.setText(inviteJsonObject.getString(INVITE_LABEL));
		}
	    }
	} catch (Exception e) {
	    Log.e(TAG, e.getMessage(), e);
	}

    }

    /**
     * Parses each menu entry from preferences; an entry that fails to parse is reported and left
     * out, so the rest still show. A null array gives a list with only the header and footer.
     */
    private void setupList(View view, View header) {
	final ArrayList<AccountItem> accountItems = new ArrayList<>();
	final JSONArray plistArray = App.getInstance().getPreferences().getAccountItems();

	ListView listView = view.findViewById(R.id.acc_listview);
	if (plistArray != null) {
	    for (int i = 0; i < plistArray.length(); i++) {
		try {
		    final JSONObject jsonObject = plistArray.getJSONObject(i);
		    AccountItem accountItem = new AccountItem(jsonObject, this);
		    accountItems.add(accountItem);
		} catch (JSONException e) {
		    trackException(e);
		}
	    }
	}
	// Header and footer are added before setAdapter, which ListView requires on Android versions
	// before 4.4.
	listView.addHeaderView(header);
	listView.addFooterView(getResetView());
	AccountAdapter accountAdapter = new AccountAdapter(getActivity(), accountItems);
	listView.setAdapter(accountAdapter);
    }

    /**
     * Footer row that resets the account; its label is the reset text followed by the stored phone
     * number.
     */
    private View getResetView() {
	View resetView = getActivity().getLayoutInflater().inflate(R.layout.account_fr_reset_row, null);

	// After confirmation, logs out on the server; local account reset happens only when the call
	// succeeds and its body has no error, and the tab is still shown when it answers.
	resetView.setOnClickListener(v -> DialogUtils.showAlertDialog(getActivity(), R.string.dialog_title_reset, R.string.activity_account_reset_message, R.string.dialog_reset, R.string.dialog_cancel, (dialog, which) -> {
	    // Non-cancelable progress dialog; both callbacks dismiss it first, even when the fragment
	    // has already gone.
	    ProgressDialog progressDialog = DialogUtils.showProgressDialog((BaseActivity) requireActivity(), getString(R.string.loading), false);
	    // Logout call identified by the device id; Retrofit delivers the callbacks on the main
	    // thread, so dialogs and the activity can be touched directly.
	    ThreadsNetworkModule.INSTANCE.getRetrofit().create(AuthenticationApi.class).logout(App.getInstance().getOpenUdid()).enqueue(new Callback<LogoutThreadsResponse>() {
		@Override
		public void onResponse(Call<LogoutThreadsResponse> call, Response<LogoutThreadsResponse> response) {
		    progressDialog.dismiss();
		    // The tab may have been left or rebuilt (e.g. on rotation) while the call ran.
		    if (!isAdded()) {
			return;
		    }
		    if (response.isSuccessful()) {
			// A successful HTTP status whose body carries an error object is still treated as
			// failure.
			if (response.body().getError() != null) {
			    DialogUtils.showSomethingWentWrong(requireActivity());
			    return;
			}
			((BaseActivity) requireActivity()).resetAccount();
		    } else {
			DialogUtils.showSomethingWentWrong(requireActivity());
		    }
		}

		@Override
		public void onFailure(Call<LogoutThreadsResponse> call, Throwable t) {
		    progressDialog.dismiss();
		    if (!isAdded()) {
			return;
		    }
		    DialogUtils.showSomethingWentWrong(requireActivity());
		}
	    });
	}, null));
	final TextView resetText = resetView.findViewById(R.id.acc_reset);
	final Typeface regularTypeface = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR);
	resetText.setTypeface(regularTypeface);

	// For example, reset text "Reset" and phone "+100" give "Reset +100".
	String formatedResetText = String.format("%s %s", getString(R.string.acc_resset), App.getInstance().getPreferences().getPhoneNumber());
	resetText.setText(formatedResetText);

	return resetView;
    }

    /**
     * Both the startup tasks and the account-info fetch re-render the header from preferences; the
     * result JSON and status are not read.
     */
    @Override
    public void onAsyncTaskFinished(AvtTask taskName, JSONObject result, int myAsyncTaskStatus) {
	switch (taskName) {
	    case PRIVATE_STARTUP_TASKS:
		setAccountValues();
		break;
	    case GET_ACCOUNT_INFO:
		setAccountValues();
		break;
	}
    }

    /**
     * Online-only actions show the offline dialog instead when there is no connection; refresh and
     * invite do not check connectivity.
     */
    @Override
    public void onClick(View v) {
	Intent intent;
	switch (v.getId()) {
	    case R.id.acc_level_minutes_left:
		if (App.getInstance().isOnline()) {
		    startActivity(new Intent(getActivity(), GetRatesActivity.class));
		} else {
		    DialogUtils.showOfflineDialog(getActivity());
		}
		break;
	    case R.id.acc_level_subscribe_layout:
		if (App.getInstance().isOnline()) {
		    // Null until status JSON has supplied a link, and the tap then does nothing.
		    if (subscribeUrl != null) {
			WebActivity.openWebView(getActivity(), subscribeUrl, subscribeWebviewLabel, target);
		    }
		} else {
		    DialogUtils.showOfflineDialog(getActivity());
		}
		break;
	    case R.id.acc_buy_credit_btn:
		if (App.getInstance().isOnline()) {
		    AvtGoogleAnalitics.trackScreen(getActivity(), "AddBalance_Account");
		    startActivity(new Intent(getActivity(), BuyCreditActivity.class));
		} else {
		    DialogUtils.showOfflineDialog(getActivity());
		}
		break;
	    case R.id.acc_balance_refresh:
		// The button is swapped for its loader; setAccountValues reverses this when
		// GET_ACCOUNT_INFO finishes.
		NewAsyncTaskManager.getInstance().runAsyncTask(new GetAccountInfoTask(getContext()));
		refreshBtn.setVisibility(View.GONE);
		refreshLoader.setVisibility(View.VISIBLE);
		break;
	    case R.id.acc_invite_layout:
		intent = new Intent(getActivity(), InviteFriendActivity.class);
		startActivity(intent);
		break;
	}
    }

    private static void trackException(Throwable throwable) {
	AvtGoogleAnalitics.trackException(throwable, CLASS_NAME);
    }
}
