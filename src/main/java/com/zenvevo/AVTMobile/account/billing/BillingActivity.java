/*
 * Shows the user's billing history as a paged ListView and lets the user clear it. onCreate builds
 * the list with a footer and asks for page zero through CostOverviewTask. Items are appended
 * through setupBillingInfo, and onAsyncTaskFinished then shows either the list or the empty
 * placeholder and updates the footer; setBillingItems advances the page. Scrolling to the end, or
 * tapping the footer, loads the next page while more pages remain. Clearing confirms with the
 * user, runs ClearCostOverviewTask, and on success empties the list and reloads from page zero.
 */
package com.zenvevo.AVTMobile.account.billing;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.asyncTasks.AvtAsyncTask;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.ClearCostOverviewTask;
import com.zenvevo.AVTMobile.asyncTasks.tasks.CostOverviewTask;
import com.zenvevo.AVTMobile.utils.DialogUtils;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class BillingActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {

    private static final String CLASS_NAME = BillingActivity.class.getSimpleName();

    private ArrayList<BillingItem> mBillingItems;
    private BillingAdapter mAdapter;
    private ListView mListView;
    private View mLoadingProgress;
    /**
     * Set from each page's response; it gates the automatic load in onScroll and decides in
     * setBillingItems whether the footer stays visible.
     */
    private boolean mHasMore = false;
    /**
     * Page number sent with the next CostOverviewTask. It starts at 0, rises by one after each
     * successful page and goes back to 0 after a successful clear.
     */
    private int currentPage = 0;

    private CostOverviewTask mCostOverviewTask;
    private ClearCostOverviewTask mClearCostOverviewTask;

    private View header;
    private View footer;
    private View placeHolder;

    /**
     * Shown by delete. It is dismissed when the clear times out or fails, or when the follow-up
     * page fetch succeeds or times out.
     */
    private ProgressDialog clearProgressDialog;

    private TextView clearBtn;

    /**
     * The end position (first visible plus visible count) that last reached the bottom in
     * onScroll, so each end position triggers at most one load.
     */
    private int preLast = 0;
    private TextView moreText;
    private View moreProgress;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_billing);
        configureToolbar(R.id.billing_toolbar, R.mipmap.toolbar_close);

        mBillingItems = new ArrayList<>();
        mListView = findViewById(R.id.billing_listview);

        header = findViewById(R.id.billing_static_header);

        Typeface typeface = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR);

        TextView textActivity = findViewById(R.id.billing_header_activity);
        textActivity.setTypeface(typeface);
        TextView textDescription = findViewById(R.id.billing_header_description);
        textDescription.setTypeface(typeface);
        TextView textDate = findViewById(R.id.billing_header_date);
        textDate.setTypeface(typeface);

        placeHolder = findViewById(R.id.billing_empty_view);

        // The footer is inflated against the list without attaching it, so that addFooterView can
        // attach it; it is added before setAdapter.
        footer = this.getLayoutInflater().inflate(R.layout.billing_footer, mListView, false);
        footer.findViewById(R.id.billing_footer).setOnClickListener(this);
        moreText = footer.findViewById(R.id.billing_footer_text);
        moreText.setTypeface(typeface);
        mLoadingProgress = findViewById(R.id.billing_loading_progress);
        moreProgress = footer.findViewById(R.id.billing_footer_progress);

        mAdapter = new BillingAdapter(this, mBillingItems);
        mListView.addFooterView(footer);
        mListView.setOnScrollListener(this);
        mListView.setAdapter(mAdapter);

        // The first request uses the full-screen loading view; later pages show the footer's own
        // spinner instead.
        startGetBillingInfo(true);
    }

    @Override
    public Toolbar configureToolbar(int toolbarId, int homeRes) {
        Toolbar toolbar = super.configureToolbar(toolbarId, homeRes);

        clearBtn = findViewById(R.id.billing_clear);
        Typeface regularTypeface = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR);
        clearBtn.setTypeface(regularTypeface);
        clearBtn.setOnClickListener(this);

        return toolbar;
    }


    /**
     * Items are appended rather than replaced, so each page extends the list and a clear must
     * empty it first.
     */
    public void setupBillingInfo(ArrayList<BillingItem> billingItemsList, boolean hasMore) {
        // Called on the task's worker thread: the adapter's list changes on the UI thread, queued
        // ahead of the task's finish callback.
        runOnUiThread(() -> {
        mBillingItems.addAll(billingItemsList);
        mHasMore = hasMore;
        });
    }

    private void startGetBillingInfo(boolean showLoadingProgress)
    {
        // A new task is made for each request, and the field keeps only the latest one, which is
        // the one onDestroy cancels.
        mCostOverviewTask = new CostOverviewTask(this, currentPage);
        if(showLoadingProgress && mLoadingProgress!=null){
            mLoadingProgress.setVisibility(View.VISIBLE);
        }
        NewAsyncTaskManager.getInstance().runAsyncTask(mCostOverviewTask);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

            case R.id.billing_clear:

                DialogUtils.showAlertDialog(this, R.string.delete_billing_history,
                        R.string.billing_clear, R.string.dialog_cancel,
                        (dialog, which) -> delete(), null);

                break;

            case R.id.billing_footer:
                // A page that is still loading is not asked for again.
                if (moreProgress.getVisibility() == View.VISIBLE || mLoadingProgress.getVisibility() == View.VISIBLE)
                    break;
                // Swapping the footer text for its spinner also marks the page as in flight, which
                // the visibility check above relies on.
                moreText.setVisibility(View.GONE);
                moreProgress.setVisibility(View.VISIBLE);
                startGetBillingInfo(false);

                break;
        }
    }

    private void dismissProgressDialog(){
        if(mLoadingProgress!=null){
            mLoadingProgress.setVisibility(View.GONE);
        }
    }

    private void dismissClearProgressDialog(){
        if(clearProgressDialog!=null && clearProgressDialog.isShowing())
            clearProgressDialog.dismiss();
    }



    @Override
    public void onAsyncTaskFinished(AvtTask task, JSONObject response, int resultCode) {

        switch (task) {
            case COST_OVERVIEW:

                // Result codes handled here: success, failure, cancel (closes the screen), timeout
                // with a retry dialog.
                if (resultCode == AvtAsyncTask.STAT_CANCELED) {
                    onBackPressed();
                } else if(resultCode == AvtAsyncTask.STAT_TIMEOUT){
                    dismissProgressDialog();
                    dismissClearProgressDialog();
                    showTimeOutDialog(task);
                }
                else if (resultCode == AvtAsyncTask.STAT_ERROR) {
                    dismissProgressDialog();
                    DialogUtils.showSomethingWentWrong(this, true);
                } else if(resultCode == AvtAsyncTask.STAT_SUCCESSFUL){
                    dismissProgressDialog();
                    dismissClearProgressDialog();
                    // The size is read after the page's items were appended. After a clear that
                    // returns no items it is 0, so the placeholder is shown.
                    if(mBillingItems.size()>0){
                        header.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.VISIBLE);
                    }else{
                        initEmptyList();
                    }
                    setBillingItems();
                }

                // The footer goes back to its text for every page result, including errors, so the
                // user can tap it to try again.
                moreText.setVisibility(View.VISIBLE);
                moreProgress.setVisibility(View.GONE);

                break;
            case CLEAR_COST_OVERVIEW:

                if(resultCode == AvtAsyncTask.STAT_TIMEOUT){
                    dismissClearProgressDialog();
                    showTimeOutDialog(task);
                } else if (resultCode == AvtAsyncTask.STAT_ERROR) {
                    dismissClearProgressDialog();
                    DialogUtils.showSomethingWentWrong(this);
                }else if(resultCode == AvtAsyncTask.STAT_SUCCESSFUL){
                    // After clearing, local items are dropped and the list is fetched again from the
                    // first page; the clear progress dialog stays up until that fetch succeeds or times out.
                    mBillingItems.clear();
                    // Resetting to 0 makes the reload start from the first page; setBillingItems
                    // then moves it on to 1.
                    currentPage = 0;
                    startGetBillingInfo(false);
                }
                break;

        }
    }

    /**
     * Hides the clear button because there is nothing left to delete; the header and list
     * visibility are left as they are.
     */
    private void initEmptyList(){
        clearBtn.setVisibility(View.GONE);
        placeHolder.setVisibility(View.VISIBLE);
    }


    private void showTimeOutDialog(final AvtTask task){
        DialogUtils.showTimeOutDialog(this, (dialog, which) -> {
            // Only the positive button retries the task that timed out.
            if(which == DialogInterface.BUTTON_POSITIVE){
                dialog.dismiss();

                // A page retry uses the full-screen progress, while a clear retry goes back
                // through delete, which checks connectivity again.
                if(task==AvtTask.COST_OVERVIEW){
                    startGetBillingInfo(true);
                }else if(task == AvtTask.CLEAR_COST_OVERVIEW){
                    delete();
                }
            }
        });
    }


    /**
     * Runs the clear only when the app reports being online; otherwise it shows the offline dialog
     * and starts no task.
     */
    private void delete(){
        if (App.getInstance().isOnline()) {
            clearProgressDialog = DialogUtils.showProgressDialog(this, getString(R.string.billing_history_deleting), false);
            mClearCostOverviewTask = new ClearCostOverviewTask();
            NewAsyncTaskManager.getInstance().runAsyncTask(mClearCostOverviewTask);
        }else{
            DialogUtils.showOfflineDialog(this);
        }
    }


    /**
     * Called only after a successful page. It sets the footer from mHasMore, moves currentPage on
     * so the next request gets the following page, and tells the adapter, which shares
     * mBillingItems, to redraw.
     */
    private void setBillingItems() {
        if(mListView!=null){
            if(mHasMore){
                if(mListView.getFooterViewsCount()==0){
                    footer.setVisibility(View.VISIBLE);
                }
            }else{
                footer.setVisibility(View.GONE);
            }

            currentPage++;
        }
        mAdapter.notifyDataSetChanged();
    }


    @SuppressWarnings({"ConstantConditions"})
    @Override
    protected void onDestroy() {
        // Cancels the latest page task and the clear task, if either was started.
        super.onDestroy();
        if(mCostOverviewTask!=null) {
            mCostOverviewTask.cancel();
        }

        if(mClearCostOverviewTask!=null) {
            mClearCostOverviewTask.cancel();
        }
    }


    /**
     * Required by OnScrollListener; only onScroll is used.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 20 items plus the footer, totalItemCount is 21. When 9 rows are shown from
        // position 12, 12 + 9 = 21 matches, so the footer is clicked and preLast becomes 21. Later
        // scroll events at the bottom do nothing until the list grows.
        final int lastItem = firstVisibleItem + visibleItemCount;
        if(lastItem == totalItemCount) {
            if(preLast!=lastItem){
                if(mHasMore){
                    footer.performClick();
                }
                preLast = lastItem;
            }
        }
    }
}
