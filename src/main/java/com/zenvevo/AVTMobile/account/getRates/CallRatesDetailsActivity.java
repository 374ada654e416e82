/*
 * Shows call rates for the number passed in the intent extra "number". onCreate reads the number
 * and starts a GetRatesByNumberTask through NewAsyncTaskManager while a progress view is shown.
 * The outcome arrives in onAsyncTaskFinished. On success, an empty mItems sends result code 1 back
 * to the caller and finishes the screen. Otherwise the header is built from the stored status JSON
 * (tier names and column colours), and mItems is shown through a CallRatesDetailsAdapter using
 * those colours. mItems changes only through updateItems, so it must be filled before the success
 * callback for any rows to appear.
 */
package com.zenvevo.AVTMobile.account.getRates;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.AccountStatus;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.asyncTasks.AvtAsyncTask;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetRatesByNumberTask;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.AVTMobile.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallRatesDetailsActivity extends BaseActivity {

    /**
     * Label sent with every exception reported by trackException.
     */
    private final static String CLASS_NAME = "RatesDetailsActivity";

    /**
     * Keys of the two tier objects in the stored status info JSON.
     */
    private final static String REGULAR_KEY = "regular";
    private final static String GOLD_KEY = "gold";

    private GetRatesByNumberTask getRatesByNumberTask;
    private ArrayList<CallRatesDetailsItem> mItems;

    private View mLoadingProgress;
    private ListView mListView;

    /**
     * Default column colours. initHeader replaces them when the status info carries
     * "color_column", and the adapter receives whatever values hold when it is created.
     */
    private int colorRegular = 0xFFC4D9DF;
    private int colorGold = 0xFFE6D4AC;
    private String mNumber;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_rates_details);

        mItems = new ArrayList<>();
        // getExtras() returns null for an intent without extras, so the caller must always put
        // "number" in a Bundle (as GetRatesActivity does), or this line throws.
        mNumber = getIntent().getExtras().getString("number");

        initViews();

		// initViews must run first, because startGetRates shows mLoadingProgress.
		startGetRates();
    }

    private void startGetRates() {
        // A new task object is built on each call, so the retry from the timeout dialog runs a
        // fresh request.
        getRatesByNumberTask = new GetRatesByNumberTask(mNumber, CallRatesDetailsActivity.this);
        if (null != mLoadingProgress) {
            mLoadingProgress.setVisibility(View.VISIBLE);
        }
        NewAsyncTaskManager.getInstance().runAsyncTask(getRatesByNumberTask);
    }

    private void initViews() {
        configureToolbar(R.id.call_rates_toolbar, R.mipmap.toolbar_close);
        mListView = findViewById(R.id.call_rates_details_list);
        mLoadingProgress = findViewById(R.id.call_rates_loading_progress);
    }

    /**
     * Stop progress
     */
    private void dismissProgressDialog() {
        if (null != mLoadingProgress) {
            mLoadingProgress.setVisibility(View.GONE);
        }
    }

    private void showTimeOutDialog() {
        DialogUtils.showTimeOutDialog(this, (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    //retry
                    startGetRates();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        });
    }

    /**
     * Reads the first three entries as red, green and blue, with alpha fixed at 255. For example,
     * [196, 217, 223] gives 0xFFC4D9DF, the regular default.
     */
    private int getIntColor(JSONArray collorArray) throws JSONException {
        return Color.rgb(collorArray.getInt(0), collorArray.getInt(1), collorArray.getInt(2));
    }

    private void initHeader() {
        final Typeface tf = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR);

        final TextView regularHeader = findViewById(R.id.rates_header_regular);
        regularHeader.setTypeface(tf);

        final TextView goldHeader = findViewById(R.id.rates_header_gold);
        goldHeader.setTypeface(tf);

        // Each tier object needs "name" and "color_column". A missing tier keeps its default
        // colour and header text, and any parse failure is only tracked, keeping whatever was
        // already applied.
        try {
            final JSONObject status = App.getInstance().getPreferences().getStatusInfo();
            if (status.has(REGULAR_KEY)) {
                final JSONObject regular = status.getJSONObject(REGULAR_KEY);
                colorRegular = getIntColor(regular.getJSONArray("color_column"));
                regularHeader.setText(regular.getString("name"));
                regularHeader.setBackgroundColor(colorRegular);
            }

            if (status.has(GOLD_KEY)) {
                final JSONObject gold = status.getJSONObject(GOLD_KEY);
                colorGold = getIntColor(gold.getJSONArray("color_column"));
                goldHeader.setText(gold.getString("name"));
                goldHeader.setBackgroundColor(colorGold);
            }
        } catch (Exception e) {
            trackException(e);
        }

        // Only the header of the current account tier turns bold; any other status leaves both
        // headers regular.
        final AccountStatus status = Utils.getAccountStatus();
        switch (status) {
            case REGULAR:
                regularHeader.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_BOLD));
                break;
            case GOLD:
                goldHeader.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_BOLD));
                break;

        }

        // The header stays hidden until rates have loaded successfully.
        findViewById(R.id.call_rates_details_header).setVisibility(View.VISIBLE);
    }

    /**
     * Refills the same list instance in place, which is the list later handed to the adapter.
     */
    public void updateItems(final ArrayList<CallRatesDetailsItem> items) {
        mItems.clear();
        mItems.addAll(items);
    }

    @Override
    public void onAsyncTaskFinished(final AvtTask task, final JSONObject result, final int status) {
        if (task == AvtTask.GET_RATES_BY_NUMBER) {
            // A cancel leaves the screen, a timeout offers a retry, an error shows a generic
            // error, and success shows the rates.
            if (status == AvtAsyncTask.STAT_CANCELED) {
                onBackPressed();
            } else if (status == AvtAsyncTask.STAT_TIMEOUT) {
                dismissProgressDialog();
                showTimeOutDialog();
            } else if (status == AvtAsyncTask.STAT_ERROR) {
                dismissProgressDialog();
                DialogUtils.showSomethingWentWrong(this, true);
            } else if (status == AvtAsyncTask.STAT_SUCCESSFUL) {
                dismissProgressDialog();

                // Result code 1 tells GetRatesActivity that no rates were found, which it reports
                // as an invalid number.
                if (mItems.size() == 0) {
                    setResult(1);
                    this.finish();
                }

                initHeader();
                // Colours are passed after initHeader, so rows use the stored tier colours when
                // they exist.
                final CallRatesDetailsAdapter adapter = new CallRatesDetailsAdapter(this, mItems, colorRegular, colorGold);
                mListView.setAdapter(adapter);
                mListView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reports the throwable to analytics under CLASS_NAME.
     */
    private static void trackException(final Throwable throwable) {
        AvtGoogleAnalitics.trackException(throwable, CLASS_NAME);
    }
}
