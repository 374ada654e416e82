/*
 * Shared flow for ad providers: tryToShow gathers device, location and user data, posts it to the
 * pre-show endpoint, and hands a successful reply to the subclass through
 * adPreShowResponseCallback. Subclasses that reward from the client then call rewardUser, or
 * onResponseComplete for the other reward endpoint. Both sign their parameters with
 * prepareCallbackParameters, using the subclass's getProviderHash. The activity is held weakly,
 * and one ProgressDialog per instance is shown and dismissed on the UI thread around the network
 * call.
 */
package com.zenvevo.AVTMobile.adsIntegrator;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.location.Location;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.Preferences;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.plans.RetrofitCalls;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.utils.DeviceSpecificData;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.AVTMobile.utils.RandomString;
import com.zenvevo.AVTMobile.utils.Utils;
import com.zenvevo.mobile.network.NetworkModule;
import com.zenvevo.mobile.util.SystemManager;

import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Base class for all kind of ads.
 */
public abstract class BaseAdsIntegrator {
    /**
     * Weak so the integrator does not keep a finished activity alive; getBaseActivity can then
     * return null.
     */
    private WeakReference<BaseActivity> mBaseActivity;
    private ProgressDialog dialog;

    /**
     * One Retrofit instance shared by all integrators; each call creates its RetrofitCalls service
     * from it.
     */
    private static final Retrofit retrofit = NetworkModule.INSTANCE.retrofit();

    /**
     * Length of the random transaction id sent with each reward request.
     */
    private static final int transactionIdLength = 40;

    public void onPause() {

    }

    public void onResume() {

    }

    /**
     * Only closes the loading dialog.
     */
    public void destroy() {
        dismissDialog();
    }

    protected BaseActivity getBaseActivity() {
        return mBaseActivity.get();
    }

    protected BaseAdsIntegrator(final BaseActivity baseActivity) {
        mBaseActivity = new WeakReference<>(baseActivity);
        Context context = mBaseActivity.get();
        // Built once per instance and reused by showLoadingDialog and dismissDialog.
        dialog = new ProgressDialog(context);

    }

    /**
     * Subclasses override this to block tryToShow; returning false shows a retry message and sends
     * no request.
     */
    protected boolean shouldShow() {
        return true;
    }

    /**
     * True means the provider credits the user server to server, which makes rewardUser return
     * without sending anything.
     */
    protected abstract boolean isServerToServerRewarding(String buttonName);

    /** The id that the ad networks know the user by: the server's ad user id, else the user id. */
    protected static String adUserId() {
        Preferences preferences = App.getInstance().getPreferences();
        String adUserId = preferences.getAdUserId();
        // TextUtils.isEmpty treats null and empty alike, so an empty ad user id with user id 42
        // gives "42".
        return TextUtils.isEmpty(adUserId) ? Integer.toString(preferences.getUserId()) : adUserId;
    }

    protected void rewardCallback() {

    }

    /**
     * Called only after a non-error pre-show reply, with the parsed model and the button that
     * started tryToShow.
     */
    protected abstract void adPreShowResponseCallback(AdsPreShowGenericResponseModel response, String buttonName);

    /**
     * Common code for client-to-server ads
     *
     * @param amount
     * @param buttonName
     */
    protected void rewardUser(final String amount, final String buttonName) {

        if (isServerToServerRewarding(buttonName)) {
            return;
        }

        Preferences preferences = App.getInstance().getPreferences();

        final String deviceLatitude;
        final String deviceLongitude;

        // Prepare lat lng
        Location mostAccurate = getBaseActivity().getMostAccurateLocation();
        // Without a location, lat and lng are sent as empty strings rather than left out.
        if (mostAccurate != null) {
            deviceLatitude = mostAccurate.getLatitude() + "";
            deviceLongitude = mostAccurate.getLongitude() + "";
        } else {
            deviceLatitude = "";
            deviceLongitude = "";
        }

        final Map<String, String> map = new HashMap<>();
        map.put("number", Integer.toString(preferences.getUserId()));
        map.put("button_name", buttonName);
        map.put("amount", amount);
        map.put("userAdvertId", preferences.getUserGoogleAdvertisingId());
        // A fresh 40-character id on each call; it is also one of the signed values.
        map.put("transaction_id", new RandomString(transactionIdLength).nextString());
        map.put("lat", deviceLatitude);
        map.put("lng", deviceLongitude);

        // hso, hsh for postback
        try {
            // Must run after every other entry is in the map, since only keys present now are
            // covered by hso and hsh. If SHA-1 is unavailable, nothing is sent.
            prepareCallbackParameters(map, getProviderHash());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return;
        }

        retrofit.create(RetrofitCalls.class).adProviderReward(map).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Retrofit calls onResponse for any HTTP reply, including error statuses, so
                // rewardCallback runs whenever the server answered; only transport failures reach
                // onFailure.
                rewardCallback();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                showDialog(getBaseActivity().getResources().getString(R.string.something_went_wrong),
                        getBaseActivity().getResources().getString(R.string.dialog_title_error));
            }
        });
    }

    /**
     * Subclasses that reach rewardUser or onResponseComplete must override this; the base version
     * throws a RuntimeException, which the NoSuchAlgorithmException handlers there do not catch.
     */
    protected String getProviderHash() {
        throw new RuntimeException("STUB");
    }

    private static void prepareCallbackParameters(Map<String, String> queryParams, String providerHash)
            throws NoSuchAlgorithmException {
        ArrayList<String> sortedKeys = new ArrayList<>(queryParams.keySet());
        // The key order is random on each call. Example: the order [amount, number] gives hsh =
        // SHA-1 of providerHash + amount value + number value, and hso = Base64 of SHA-1(amount) +
        // SHA-1(number), so hso records the order used in hsh.
        Collections.shuffle(sortedKeys);

        StringBuilder hso = new StringBuilder();

        StringBuilder hsh = new StringBuilder();
        hsh.append(providerHash);

        for (String key : sortedKeys) {
            hso.append(Utils.toSHA1(key.getBytes()));
            // A null value is appended as the text null, so it still goes into the hash.
            hsh.append(queryParams.get(key));
        }

        // Android's DEFAULT flags wrap the Base64 output into newline-ended lines, and those
        // newlines stay in the sent hso value.
        String hashOfParamOrder = new String(Base64.encode(hso.toString().getBytes(), Base64.DEFAULT));
        String paramHash = Utils.toSHA1(hsh.toString().getBytes());

        // Added last, so neither hash covers itself or the other.
        queryParams.put("hso", hashOfParamOrder);
        queryParams.put("hsh", paramHash);
    }

    /**
     * Sends device data to the backend and after the response calls {@link #adPreShowResponseCallback}.
     *
     * @param buttonName
     */
    public void tryToShow(final String buttonName) {
        if (!shouldShow()) {
            new AlertDialog.Builder(getBaseActivity())
                    .setMessage("Please try again")
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .create().show();
            return;
        }

        // Stays up until the pre-show reply or a failure arrives.
        showLoadingDialog();

        Preferences preferences = App.getInstance().getPreferences();

        final String deviceLatitude;
        final String deviceLongitude;

        // Prepare lat lng
        Location mostAccurate = getBaseActivity().getMostAccurateLocation();
        if (mostAccurate != null) {
            deviceLatitude = mostAccurate.getLatitude() + "";
            deviceLongitude = mostAccurate.getLongitude() + "";
        } else {
            deviceLatitude = "";
            deviceLongitude = "";
        }

        DeviceSpecificData deviceSpecificData = Utils.getDeviceSpecificData();

        Point sreenSizePoints = Utils.getSreenSizePoints(getBaseActivity());
        // Width x height, e.g. 1080x1920.
        String screenSize = sreenSizePoints.x + "x" + sreenSizePoints.y;

        Map<String, String> map = new HashMap<>();
        map.put("deviceUniqueId", deviceSpecificData.getDeviceUniqueId());
        map.put("deviceOsNameVersion", deviceSpecificData.getDeviceOsNameVersion());
        map.put("deviceIpAddress", deviceSpecificData.getDeviceIpAddress());
        map.put("deviceMacAddress", deviceSpecificData.getDeviceMacAddress());
        map.put("openUdid", deviceSpecificData.getOpenUdid());
        map.put("connectionType", deviceSpecificData.getConnectionType());
        map.put("deviceLanguage", deviceSpecificData.getDeviceLanguage());
        map.put("simOperatorName", deviceSpecificData.getSimOperatorName());
        map.put("simNetworkOperatorName", deviceSpecificData.getSimNetworkOperatorName());
        map.put("deviceName", deviceSpecificData.getDeviceName());

        map.put("lat", deviceLatitude);
        map.put("lng", deviceLongitude);
        map.put("screenSize", screenSize);

        map.put("userAdvertId", preferences.getUserGoogleAdvertisingId());

        map.put("button_name", buttonName);
        // Unlike the reward requests, this sends the phone number as number, not the user id.
        map.put("number", preferences.getPhoneNumber());
        map.put("transport_type", SystemManager.INSTANCE.connectionType(getBaseActivity()).getValue());

        retrofit.create(RetrofitCalls.class).genericAdPreShow(map).enqueue(
                new Callback<AdsPreShowGenericResponseModel>() {
                    @Override
                    public void onResponse(Call<AdsPreShowGenericResponseModel> call, Response<AdsPreShowGenericResponseModel> response) {
                        // Closed before any branch, so no path leaves the spinner up.
                        dismissDialog();
                        // The body is null for a non-2xx status; that case shows the generic
                        // error.
                        if (response.body() != null) {
                            AdsPreShowGenericResponseModel model = response.body();

                            if (model.isError()) {
                                showDialog(model.getErrorMessage(), model.getErrorMessageTitle());
                            } else {
                                // Stored lowercased before the subclass callback runs, so the
                                // callback already sees the new value.
                                App.getInstance().getPreferences().setTransportType(model.getTransportType().toLowerCase());

                                adPreShowResponseCallback(model, buttonName);
                            }
                        } else {
                            showDialog(getBaseActivity().getResources().getString(R.string.something_went_wrong),
                                    getBaseActivity().getResources().getString(R.string.dialog_title_error));
                        }
                    }

                    @Override
                    public void onFailure(Call<AdsPreShowGenericResponseModel> call, Throwable t) {
                        // showDialog dismisses the loading dialog first, so a failure also clears
                        // it.
                        showDialog(getBaseActivity().getResources().getString(R.string.kiip_no_more_ads),
                                getBaseActivity().getResources().getString(R.string.dialog_title_no_ads));
                    }
                });
    }

    /**
     * Sends a signed reward request with only the user id, advertising id and transaction id; the
     * caller's callback handles the reply. If hashing fails, the callback is never called.
     */
    protected void onResponseComplete(final retrofit2.Callback<ResponseBody> callback) {
        Preferences preferences = App.getInstance().getPreferences();
        final Map<String, String> map = new HashMap<>();
        map.put("number", Integer.toString(preferences.getUserId()));
        map.put("userAdvertId", preferences.getUserGoogleAdvertisingId());
        map.put("transaction_id", new RandomString(transactionIdLength).nextString());

        // hso, hsh for postback
        try {
            prepareCallbackParameters(map, getProviderHash());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return;
        }

        retrofit.create(RetrofitCalls.class).adImpIronReward(map).enqueue(callback);
    }

    protected void dismissDialog() {
        // Posted to the UI thread so callers on other threads can use it; on the UI thread it runs
        // at once.
        getBaseActivity().runOnUiThread(() -> {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    protected void notLoadedYetDialog() {
        dismissDialog();
        BaseActivity activity = getBaseActivity();
        // Skipped when the activity is gone or finishing.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> DialogUtils.showAlertDialog(activity,
                    R.string.dialog_title_ads_not_loaded_yet, R.string.kiip_ads_not_loaded_yet));
        }
    }

    protected void showLoadingDialog() {
        getBaseActivity().runOnUiThread(() -> {
            dialog.setMessage("Loading...");
            dialog.setCancelable(false);
            // Not cancelable, so the user cannot close it before the request ends.
            dialog.show();
        });
    }

    protected void showDialog(String errorMessage, String title) {
        // Closes any loading dialog first, so an error replaces the spinner rather than sitting
        // over it.
        dismissDialog();
        BaseActivity activity = getBaseActivity();
        if (activity != null && !activity.isFinishing()) {
            // The title goes before the message in the DialogUtils call, the reverse of this
            // method's parameter order.
            activity.runOnUiThread(() -> DialogUtils.showAlertDialog(activity, title, errorMessage));
        }
    }
}
