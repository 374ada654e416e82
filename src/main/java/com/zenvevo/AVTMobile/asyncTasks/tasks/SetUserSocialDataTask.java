/*
 * Builds one JSON body in the constructor from the social sign-up profile, the device, the app and
 * stored preferences, then posts it to the API when the task runs. Any exception while building is
 * tracked and swallowed, which can leave the body partly filled, and the task can still be run
 * with it. The task reports success as soon as the client call returns without throwing. The
 * response content is not inspected.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.login.UserSocialInfo;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class SetUserSocialDataTask extends AvtApiPrivateAsyncTask {

    private static final String TAG = SetUserSocialDataTask.class.getName();
    /**
     * Filled once in the constructor and sent as is; runPrivateTask adds nothing to it.
     */
    private final JSONObject params = new JSONObject();

    public SetUserSocialDataTask(UserSocialInfo userInfo) {
        super(AvtTask.SET_USER_SOCIAL_DATA);
        // An exception at any put skips the keys after it, including all the device fields added
        // by initDeviceInfo.
        try {
            params.put("signup_source", userInfo.getSignupSource());
            params.put("fname", userInfo.getfName());
            params.put("lname", userInfo.getlName());
            params.put("email", userInfo.getEmail());
            params.put("social_account_name", userInfo.getSocialAccountName());
            params.put("dob", userInfo.getDayOfBirthday());
            params.put("social_account_id", userInfo.getSocialAccountId());
            params.put("social_link", userInfo.getSocialLink());
            params.put("social_username", userInfo.getSocialUserName());
            params.put("gender", userInfo.getGender());
            // Device info is added last. Exceptions thrown while it reads its values, outside its
            // own try block, land in the catch below.
            initDeviceInfo();
        } catch (Exception exception) {
            trackException(exception);
        }
    }

    @Override
    protected void runPrivateTask() {
        JSONObject response = null;
        int status = STAT_ERROR;
        try {
            response = APIDigestClient.getInstance().setUserSocialData(params);
            // Success is set once the call returns, whatever the response contains.
            status = STAT_SUCCESSFUL;
        } catch (Throwable e) {
            trackException(e);
        } finally {
            // A call that threw reports STAT_ERROR with a null response.
            onAsyncTaskFinished(response, status);
        }
    }

    /**
     * Adds device, app, time zone, phone number and creation time fields to the same params object
     * the constructor filled.
     */
    private void initDeviceInfo() {
        Context context = App.getInstance().getApplicationContext();
        final String deviceOsName = "Android";
        String deviceOsVersion = Build.VERSION.RELEASE;
        String openUDID = App.getInstance().getOpenUdid();
        final String createdOn = getDateAndTime();
        final String timeZone = App.getInstance().getPreferences().getTimeZone();
        // A null stored phone number throws here, before any device field is put. The
        // constructor's catch then tracks it.
        final String phoneNumber = App.getInstance().getPreferences().getPhoneNumber().replace("+", "");
        final String appName = context.getString(R.string.app_technicl_name);
        try {
            params.put("device_name", deviceOsName);
            params.put("device_os_version", deviceOsVersion);
            params.put("device_udid", openUDID);
            params.put("app_name", appName);
            // The app version is a fixed literal, not read from the installed package.
            params.put("app_version", "5.4.2");
            params.put("timezone", timeZone);
            params.put("phone_number", phoneNumber);
            params.put("created_on", createdOn);
        } catch (Exception exception) {
            trackException(exception);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String getDateAndTime() {
        String strDate = "";

        try {
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            strDate = date.format(currentLocalTime);
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, iae.getMessage(), iae);
        }

        return strDate;
    }
}
