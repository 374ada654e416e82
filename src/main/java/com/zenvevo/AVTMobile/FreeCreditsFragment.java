/*
 * Shows the earn-free-credits screen as a list whose header holds the balances and a grid of
 * banners, whose rows come from stored vendor JSON, and whose footer is an optional rate-the-app
 * link. onCreateView inflates the header and footer, builds everything from the cached JSON in
 * preferences, and hides the list behind a loader. A background task clears and then refetches the
 * advertising id before the list is shown. The fragment joins the shared async-task listeners in
 * onActivityCreated and leaves them in onDestroy. Account-info results refresh the balances and
 * items, and service-info results, requested after WebActivity returns, rebuild the whole screen.
 */
package com.zenvevo.AVTMobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenvevo.AVTMobile.account.freeMinutes.FreeCreditsAdapter;
import com.zenvevo.AVTMobile.account.freeMinutes.FreeCreditsBanner;
import com.zenvevo.AVTMobile.account.freeMinutes.FreeCreditsItem;
import com.zenvevo.AVTMobile.activities.BaseFragment;
import com.zenvevo.AVTMobile.activities.MainActivity;
import com.zenvevo.AVTMobile.adsIntegrator.wrapper.AdmobWrapper;
import com.zenvevo.AVTMobile.asyncTasks.AvtAsyncTask;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetAccountInfoTask;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetServiceInfoTask;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.Utils;
import com.zenvevo.mobile.classes.WebActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the click listener only for the pending-balance refresh button, which is the single
 * view that registers this fragment as its listener.
 */
public class FreeCreditsFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = FreeCreditsFragment.class.getName();
    private static final String CLASS_NAME = "FreeCreditsActivity";

    /**
     * setBalance compares the stored pending balance to this string, and a match hides the whole
     * balances container.
     */
    public static final String PENDING_BALANCE_DISABLED = "-5555";

    private TextView pendingBalance;
    private TextView balance;
    private ListView mListView;
    private LinearLayout mHeader;
    private TextView mFooter;
    /**
     * Read from the host activity's intent. When true, the help popup is shown and initViews skips
     * the footer.
     */
    private boolean showHelp = false;
    private View pendingBalanceRefreshBtn;
    private View pendingBalanceRefreshLoader;
    private View freeCreditsMain;

    /**
     * Built from CLASS_NAME, so the extra key is "FreeCreditsActivity.showHelpKey".
     */
    private static final String KEY_SHOW_HELP = CLASS_NAME + ".showHelpKey";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        freeCreditsMain = inflater.inflate(R.layout.activity_earn_free_credits, container, false);

        Activity activity = getActivity();
        if (null != activity) {
            showHelp = activity.getIntent().getBooleanExtra(KEY_SHOW_HELP, false);
        }

        AvtGoogleAnalitics.trackScreen(activity, "EarnFreeCredits");

        mListView = freeCreditsMain.findViewById(R.id.free_credits_list);
        // The header is added before any adapter is set, so the adapter set later in initItems is
        // wrapped in a HeaderViewListAdapter. The footer is only inflated here and is attached by
        // initFooter.
        mHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.free_credits_header, null);
        mListView.addHeaderView(mHeader);
        mFooter = (TextView) getLayoutInflater().inflate(R.layout.free_credits_footer, null);

        freeCreditsMain.findViewById(R.id.free_credits_toolbar).setVisibility(View.GONE);

        // initViews must run before setBalance, because setBalance uses the balance,
        // refresh-button and loader fields that initHeader assigns and dereferences them without
        // null checks.
        initViews();
        setBalance();
        if (showHelp) {
            showCreditHelpDialog();
        }

        // The list stays hidden with the loader visible until the advertising-id task calls
        // showFreeCreditItems on the UI thread.
        hideFreeCreditItems(freeCreditsMain);
        handleAdvertisingAsyncTasks();
        return freeCreditsMain;
    }

    private void showCreditHelpDialog() {
        View popupView = getLayoutInflater().inflate(R.layout.dialog_free_credit_help, null);
        // A full-screen popup; the fourth argument makes it focusable so it takes input until
        // dismissed.
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        // If the inflated root is not a ViewGroup, the popup stays shown without its text,
        // typeface or dismiss button being set up.
        if (!(popupView instanceof ViewGroup)) {
            return;
        }

        Typeface segoePrintTypeface = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.SEGOE_PRINT);

        TextView freeCreditHelpText = popupView.findViewById(R.id.free_credit_help_text);
        freeCreditHelpText.setText(getString(R.string.free_credit_help_text));
        freeCreditHelpText.setTypeface(segoePrintTypeface);

        Button btn = popupView.findViewById(R.id.free_credit_help_button);
        btn.setText(getString(R.string.free_credit_help_btn));
        btn.setTypeface(segoePrintTypeface);
        btn.setOnClickListener(v -> popupWindow.dismiss());
    }

    /**
     * Swaps the list for the loading indicator. The null checks skip the swap when the fragment's
     * view is gone, for instance when getView() returns null after the view is destroyed.
     */
    private void hideFreeCreditItems(View view) {
        if (view != null && mListView != null) {
            mListView.setVisibility(View.GONE);
            view.findViewById(R.id.loading_freecredit_items).setVisibility(View.VISIBLE);
        }
    }

    private void showFreeCreditItems(View view) {
        if (view != null && mListView != null) {
            mListView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.loading_freecredit_items).setVisibility(View.GONE);

        }
    }

    /**
     * getAdvertisingIdInfo blocks, so it runs on the app's background executor instead of the main
     * thread. If the lookup fails, the stored id stays empty as cleared by
     * handleAdvertisingAsyncTasks.
     */
    private void retrieveAndUpdateUserAdvertisingId() {
        App.getInstance().submitRunnableTask(() -> {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                String advertisingID = adInfo.getId();
                App.getInstance().getPreferences().setUserGoogleAdvertisingId(advertisingID);
            } catch (Exception e) {
                // Advertising Id for user could not be retrieved
                Log.e(TAG, e.getMessage(), e);
            }

            // Runs whether or not the id lookup succeeded. If the fragment is detached,
            // getActivity() returns null and the resulting exception is caught and logged, which
            // leaves the list hidden.
            try {
                getActivity().runOnUiThread(() -> showFreeCreditItems(getView()));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    private void handleAdvertisingAsyncTasks() {
        // Clear the stored advertising id before retrieving it again
        App.getInstance().getPreferences().setUserGoogleAdvertisingId("");
        retrieveAndUpdateUserAdvertisingId();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Account info is requested on every resume. The result reaches onAsyncTaskFinished, which
        // refreshes the balances and items.
        NewAsyncTaskManager.getInstance().runAsyncTask(new GetAccountInfoTask(getContext()));
    }

    /**
     * Reads the cached earn-free-credits JSON once and hands the same object to the header, items
     * and footer builders.
     */
    private void initViews() {
        JSONObject json = App.getInstance().getPreferences().getEarnFreeCreditsContent();
        initHeader(json);
        initItems(json);
        if (!showHelp) {
            initFooter(json);
        }
    }

    private void initHeader(JSONObject json) {
        try {
            pendingBalance = mHeader.findViewById(R.id.pending_balance_acc_balance);

            TextView currency = mHeader.findViewById(R.id.credit_currency);
            TextView currency1 = mHeader.findViewById(R.id.credit_currency1);
            if (currency != null && currency1 != null) {
                Preferences prefs = App.getInstance().getPreferences();
                String curr = prefs.getBalanceCurrency();

                currency.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
                currency1.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
                currency.setText(curr);
                currency1.setText(curr);
            }

            if (pendingBalance != null) {
                pendingBalance.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
            }

            balance = mHeader.findViewById(R.id.acc_balance);
            if (balance != null) {
                balance.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
            }

            pendingBalanceRefreshBtn = mHeader.findViewById(R.id.pending_balance_refresh);
            // The listener is attached only once, so later rebuilds from service-info results
            // leave the existing one in place.
            if (pendingBalanceRefreshBtn != null && !pendingBalanceRefreshBtn.hasOnClickListeners()) {
                pendingBalanceRefreshBtn.setOnClickListener(this);
            }

            pendingBalanceRefreshLoader = mHeader.findViewById(R.id.pending_balance_refresh_loader);

            TableLayout tableLayout = mHeader.findViewById(R.id.free_credit_banners);
            // Clears earlier banners so that a rebuild does not duplicate them. When there are no
            // banners, the table is left empty and its visibility is not changed.
            tableLayout.removeAllViews();

            if (!json.has("banners")) {
                return;
            }
            JSONArray banners = json.getJSONArray("banners");
            if (banners.length() == 0) {
                return;
            }

            if (banners.length() > 0) {
                TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                tableLayoutParams.setMargins(0, 0, 0, Utils.dpToPx(getContext(), 20));
                tableLayout.setLayoutParams(tableLayoutParams);
                tableLayout.setShrinkAllColumns(true);
                tableLayout.setStretchAllColumns(true);
                tableLayout.setVisibility(View.VISIBLE);

                TableRow tableRow = null;
                int index = 0;
                // A banner missing any of label, icon, url, color or color_pr is skipped, and
                // target defaults to "webview" when absent.
                for (int i = 0; i < banners.length(); i++) {
                    JSONObject banner = banners.getJSONObject(i);
                    if (!banner.has("label") || !banner.has("icon") || !banner.has("url") || !banner.has("color") || !banner.has("color_pr")) {
                        continue;
                    }

                    String bannerLabel = banner.getString("label");
                    String bannerIconName = banner.getString("icon");
                    String bannerUrl = banner.getString("url");
                    String target = "webview";
                    if (banner.has("target")) {
                        target = banner.getString("target");
                    }
                    JSONArray colorArray = banner.getJSONArray("color");
                    // Only the first three entries of the array are used as red, green and blue,
                    // with full alpha. For example [255,128,0] gives opaque orange; fewer than
                    // three entries throws and ends the header setup.
                    int bannerBgClr = Color.rgb(colorArray.getInt(0), colorArray.getInt(1), colorArray.getInt(2));

                    JSONArray colorArray1 = banner.getJSONArray("color_pr");
                    int bannerBgClrPr = Color.rgb(colorArray1.getInt(0), colorArray1.getInt(1), colorArray1.getInt(2));

                    View free_credit_banner = FreeCreditsBanner.addFreeCreditBanner(getActivity(), mHeader, bannerLabel, bannerUrl, bannerIconName, bannerBgClr, bannerBgClrPr, target);
                    if (free_credit_banner != null) {
                        // Banners are laid out two per row. index counts only banners actually
                        // added, so a skipped or null banner leaves no gap: the first, third and
                        // later odd-numbered added banners each start a new row.
                        if (index % 2 == 0 || tableRow == null) {
                            tableRow = new TableRow(getActivity());
                            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                            tableRow.setLayoutParams(params);
                            tableRow.setVisibility(View.VISIBLE);
                            tableLayout.addView(tableRow);
                        }
                        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                        // True only when index is even and index + 1 differs from the full banners
                        // array length, skipped entries included. With three valid banners: index
                        // 0 gets a left margin only, index 1 gets left and right margins, and
                        // index 2 (3 == 2 + 1) is a lone last banner and gets both margins.
                        if (index % 2 == 0 && (index % 2 != 0 || banners.length() != index + 1)) {
                            tableRowParams.setMargins(Utils.dpToPx(getContext(), 10), 0, 0, 0);
                        } else {
                            tableRowParams.setMargins(Utils.dpToPx(getContext(), 10), 0, Utils.dpToPx(getContext(), 10), 0);
                        }
                        index++;
                        tableRow.addView(free_credit_banner, tableRowParams);
                    }
                }


            }
        } catch (Exception e) {
            // Any JSON error stops the rest of the header setup, keeps the banners already added,
            // and is reported to analytics.
            AvtGoogleAnalitics.trackException(e, CLASS_NAME);
        }
    }

    /**
     * Never returns null. A vendor missing type, icon, url or label is skipped and reported
     * without dropping the others, "enabled" defaults to true, and a missing or non-array
     * "vendors" gives an empty list.
     */
    public static ArrayList<FreeCreditVendorsEntity> parseVendorsJson(JSONObject json) {
        ArrayList<FreeCreditVendorsEntity> vendorsList = new ArrayList<>();
        try {
            if (!json.has("vendors")) {
                return vendorsList;
            }
            JSONArray vendors = json.getJSONArray("vendors");
            if (vendors.length() == 0) {
                return vendorsList;
            }
            for (int i = 0; i < vendors.length(); i++) {
                JSONObject vendor = vendors.getJSONObject(i);
                try {
                    boolean enabled = vendor.has("enabled") ? vendor.getBoolean("enabled") : true;
                    FreeCreditVendorsEntity entity = new FreeCreditVendorsEntity(vendor.getString("type"), vendor.getString("icon"), vendor.getString("url"), vendor.getString("label"), enabled);
                    vendorsList.add(entity);
                } catch (Exception ex) {
                    AvtGoogleAnalitics.trackException(ex, CLASS_NAME);
                }
            }
        } catch (Exception e) {
            AvtGoogleAnalitics.trackException(e, CLASS_NAME);
        }
        return vendorsList;
    }

    /**
     * Vendors of type "background_activity" get no list row. If building any item throws, the
     * method returns early, so the adapter keeps its old rows and no ad is loaded.
     */
    private void initItems(JSONObject json) {
        final ArrayList<FreeCreditVendorsEntity> vendors = parseVendorsJson(json);

        ArrayList<FreeCreditsItem> mFreeCreditsItems = new ArrayList<>();

        for (FreeCreditVendorsEntity vendor : vendors) {
            if ("background_activity".equals(vendor.getmType())) {
                continue;
            }

            FreeCreditsItem mFreeCreditsItem;
            try {
                mFreeCreditsItem = new FreeCreditsItem(vendor, getActivity());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return;
            }
            mFreeCreditsItems.add(mFreeCreditsItem);
        }

        // Because the list has a header view, getAdapter returns the HeaderViewListAdapter
        // wrapper, so it is unwrapped to find the real adapter.
        ListAdapter existingListAdapter = mListView.getAdapter();
        if (existingListAdapter instanceof HeaderViewListAdapter) {
            existingListAdapter = ((HeaderViewListAdapter)existingListAdapter).getWrappedAdapter();
        }

        // The first call creates the adapter. Later calls, such as those from account-info
        // results, replace its contents in place so the list keeps the same adapter.
        if (!(existingListAdapter instanceof FreeCreditsAdapter)) {
            FreeCreditsAdapter mFreeCreditsAdapter;
            mFreeCreditsAdapter = new FreeCreditsAdapter(getActivity(), mFreeCreditsItems);
            mListView.setAdapter(mFreeCreditsAdapter);
        } else {
            FreeCreditsAdapter mFreeCreditsAdapter = (FreeCreditsAdapter) existingListAdapter;
            mFreeCreditsAdapter.clear();
            mFreeCreditsAdapter.addAll(mFreeCreditsItems);
        }

        RelativeLayout layout = freeCreditsMain.findViewById(R.id.freecredits_main);

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();

            // A banner ad is loaded into the root layout only when the host is MainActivity with
            // an "admob" integrator. The list then gets an 80dp bottom margin so its last rows are
            // not covered by the ad.
            AdmobWrapper adIntegrator = (AdmobWrapper) mainActivity.getAdIntegrator("admob");
            if (adIntegrator != null) {
                adIntegrator.loadBannerAd(mainActivity, layout);
                ((ViewGroup.MarginLayoutParams) mListView.getLayoutParams()).setMargins(0, 0, 0, Utils.dpToPx(getContext(), 80));
            }
        }
    }

    /**
     * The footer is attached only when "rates_us" exists and its "enabled" is true. A missing
     * "enabled" or "label" throws, is reported, and leaves the footer unattached.
     */
    private void initFooter(JSONObject json) {
        try {
            if (!json.has("rates_us")) {
                return;
            }
            JSONObject rates_us = json.getJSONObject("rates_us");

            if (!rates_us.getBoolean("enabled")) {
                return;
            }

            mFooter.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
            mFooter.setText(rates_us.getString("label"));
            mFooter.setOnClickListener(v -> {
                // Opens this app's own store listing, built from the context's package name.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getPackageName()));
                startActivity(intent);
            });

            // initViews runs again after a service-info refresh, so the footer added then is taken
            // out first.
            mListView.removeFooterView(mFooter);
            mListView.addFooterView(mFooter);
        } catch (Exception e) {
            AvtGoogleAnalitics.trackException(e, CLASS_NAME);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated so the task manager stops calling back
        // into this fragment once it is destroyed.
        NewAsyncTaskManager.getInstance().removeAsyncTaskStatusListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        NewAsyncTaskManager.getInstance().addAsyncTaskStatusListener(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (WebActivity.REQUEST_CODE == requestCode) {
            // Returning from WebActivity requests fresh service info; a successful result rebuilds
            // the header, items and footer through initViews.
            NewAsyncTaskManager.getInstance().runAsyncTask(new GetServiceInfoTask());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAsyncTaskFinished(AvtTask taskName, JSONObject result, int responseCode) {
        // Service info rebuilds the header, items and footer only on success. Account info
        // refreshes the balances and items whatever the response code.
        if (taskName == AvtTask.GET_SERVICE_INFO && responseCode == AvtAsyncTask.STAT_SUCCESSFUL) {
            // The rebuild happens only when Utils.hasICS() returns true.
            if (Utils.hasICS()) {
                initViews();
            }
        } else if (taskName == AvtTask.GET_ACCOUNT_INFO) {
            setBalance();
            // Items are rebuilt from preferences read at this point, so they use whatever content
            // is stored when the account info arrives.
            initItems(App.getInstance().getPreferences().getEarnFreeCreditsContent());
        }
    }

    /**
     * Refreshes the balance texts from preferences, or hides the container when the pending
     * balance equals PENDING_BALANCE_DISABLED. It returns early if the header has no balances
     * container.
     */
    private void setBalance() {
        Preferences prefs = App.getInstance().getPreferences();
        LinearLayout balances_container = mHeader.findViewById(R.id.balances_container);
        if (null == balances_container) {
            return;
        }

        String pendingBal = prefs.getPendingBalance();

        if (!PENDING_BALANCE_DISABLED.equals(pendingBal)) {
            // Showing the refresh button again and hiding the loader undoes the swap that onClick
            // made while the refresh was in progress.
            pendingBalanceRefreshBtn.setVisibility(View.VISIBLE);
            pendingBalanceRefreshLoader.setVisibility(View.GONE);
            pendingBalance.setText(pendingBal);
            balance.setText(prefs.getBalance());
            balances_container.setVisibility(View.VISIBLE);
        } else {
            balances_container.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Swaps the refresh button for the loader. The account-info result calls setBalance
        // whatever its response code, and setBalance swaps them back unless the balances are
        // disabled.
        pendingBalanceRefreshBtn.setVisibility(View.GONE);
        pendingBalanceRefreshLoader.setVisibility(View.VISIBLE);

        NewAsyncTaskManager.getInstance().runAsyncTask(new GetAccountInfoTask(getContext()));
    }
}
