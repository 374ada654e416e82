/*
 * Fetches call rates for one number, flattens the "prices" object of the response into a list of
 * header and rate rows, and hands that list to the CallRatesDetailsActivity before reporting the
 * status. Each group under "prices" becomes one header titled with its first entry's
 * "country_name", followed by one row per entry.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.account.getRates.CallRatesDetailsActivity;
import com.zenvevo.AVTMobile.account.getRates.CallRatesDetailsItem;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRatesByNumberTask extends AvtApiPrivateAsyncTask {

    private final String mNumber;
    private final CallRatesDetailsActivity mRatesDetailsActivity;
    /**
     * Created once in the constructor and only appended to, then handed whole to updateItems.
     */
    private final ArrayList<CallRatesDetailsItem> mItems;

    public GetRatesByNumberTask(String number, CallRatesDetailsActivity ratesDetailsActivity) {
        super(AvtTask.GET_RATES_BY_NUMBER);
        this.mNumber = number;
        this.mRatesDetailsActivity = ratesDetailsActivity;
        mItems = new ArrayList<CallRatesDetailsItem>();
    }

    @Override
    protected void runPrivateTask() {
        JSONObject jsonObject = null;
        int errorCode = STAT_ERROR;
        try {
            jsonObject = APIDigestClient.getInstance().getRatesByNumber(mNumber);

            if (hasElement(jsonObject, "result")) {
                JSONObject result = jsonObject.getJSONObject("result");

                if (result.has("prices")) {
                    JSONObject prices = result.getJSONObject("prices");
                    JSONArray groupNames = prices.names();
                    // names() returns null for an object with no keys, hence the null check; with
                    // no groups, or no "prices" key at all, the activity still receives an empty
                    // list.
                    if (groupNames != null && groupNames.length() > 0) {
                        for (int i = 0; i < groupNames.length(); i++) {

                            JSONArray countries = prices.getJSONArray(groupNames.getString(i));

                            // An empty group array throws here, which aborts the whole parse, so
                            // updateItems is never called and the status stays STAT_ERROR.
                            addTheItems(countries.getJSONObject(0).getString("country_name"), countries);
                        }
                    }
                }

                mRatesDetailsActivity.updateItems(mItems);

                errorCode = STAT_SUCCESSFUL;
            }

        } catch (Throwable throwable) {
            trackException(throwable);
        } finally {
            onAsyncTaskFinished(jsonObject, errorCode);
        }
    }

    /**
     * Appends one header row with the given title, then one row per entry holding its
     * "destination" and the "regular" and "gold" strings from its "prices", so a group of two
     * entries adds three rows. A missing key throws after earlier rows have already been appended.
     */
    private void addTheItems(String title, JSONArray countries) throws JSONException {

        mItems.add(new CallRatesDetailsItem(title));
        for (int i = 0; i < countries.length(); i++) {

            JSONObject oneCoutry = countries.getJSONObject(i);
            JSONObject pricesOneCountry = oneCoutry.getJSONObject("prices");
            mItems.add(new CallRatesDetailsItem(oneCoutry.getString("destination"), pricesOneCountry.getString("regular"), pricesOneCountry.getString("gold")));

        }
    }
}
