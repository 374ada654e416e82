/*
 * Fetches one page of billing history for the device's time zone and turns each entry into a
 * BillingItem. It hands the list and a more-pages flag to the billing screen, then reports. Any
 * missing field or malformed entry throws into the catch, so the screen receives nothing and the
 * status stays STAT_ERROR.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.account.billing.BillingActivity;
import com.zenvevo.AVTMobile.account.billing.BillingItem;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CostOverviewTask extends AvtApiPrivateAsyncTask {
    private final BillingActivity mBillingActivity;
    private final int mCurrentPage;

    public CostOverviewTask(BillingActivity billingActivity, int currentPage) {
        super(AvtTask.COST_OVERVIEW);
        mBillingActivity = billingActivity;
        mCurrentPage = currentPage;
    }

    @Override
    protected void runPrivateTask() {
        JSONObject response = null;
        int status = STAT_ERROR;
        try {
            TimeZone tz = TimeZone.getDefault();
            String timeZoneId = tz.getID();
            response = APIDigestClient.getInstance().costOverview(mCurrentPage, timeZoneId);

            if (hasElement(response, "result")) {
                ArrayList<BillingItem> items;
                JSONObject result = response.getJSONObject("result");
                JSONArray data = result.getJSONArray("data");
                items = new ArrayList<>();
                String desc, type, cost, currency, date, time;
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    desc = item.getString("desc");
                    date = item.getString("date");
                    time = item.getString("time");
                    cost = item.getString("cost");
                    currency = item.getString("currency");
                    type = item.getString("type");

                    // Duration is kept only for call entries that carry it. The type is compared
                    // ignoring case, so "CALL" also qualifies; all other entries use the
                    // constructor without a duration.
                    if (type.equalsIgnoreCase("call") && item.has("duration")) {
                        String duration = item.getString("duration");
                        items.add(new BillingItem(desc, date, time, type, cost, currency, duration));
                    } else {
                        items.add(new BillingItem(desc, date, time, type, cost, currency));
                    }
                }

                String strMore = result.getString("more");
                // parseBoolean gives true only for "true" in any letter case; any other text, such
                // as "1", means there are no more pages.
                boolean more = Boolean.parseBoolean(strMore);
                // Called from run, before the finish callback is posted to the UI thread.
                mBillingActivity.setupBillingInfo(items, more);
                status = STAT_SUCCESSFUL;
            }
        } catch (Throwable e) {
            trackException(e);
        } finally {
            onAsyncTaskFinished(response, status);
        }
    }
}
