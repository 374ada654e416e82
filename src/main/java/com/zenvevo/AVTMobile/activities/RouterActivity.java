/*
 * Keeps the app on a permission screen until the listed runtime permissions are granted, then runs
 * one startup task and sends the user on to the next screen. onCreate skips the prompt when
 * nothing is missing; otherwise the button sends a request, and the result callback goes on only
 * when no required permission in the result was denied. afterPermissionsGranted runs the private
 * startup tasks for a logged-in user and the public configuration task otherwise.
 * onAsyncTaskFinished then opens MainActivity, PhoneNumberActivity or CreateAccountActivity, first
 * fetching a JWT over Retrofit when the profile is complete but no token is stored. Data from
 * share, SMS or dial intents goes into static fields of MainActivity and the launchedFromOtherApp
 * flag.
 */
package com.zenvevo.AVTMobile.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.Preferences;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.login.CreateAccountActivity;
import com.zenvevo.AVTMobile.asyncTasks.AvtAsyncTask;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetApplicationPublicConfigurationDataTask;
import com.zenvevo.AVTMobile.asyncTasks.tasks.PrivateStartupTasks;
import com.zenvevo.AVTMobile.authentication.PhoneNumberActivity;
import com.zenvevo.AVTMobile.authentication.models.AuthenticationThreadsResponse;
import com.zenvevo.AVTMobile.classes.AvtPhoneNumber;
import com.zenvevo.mobile.api.AuthenticationApi;
import com.zenvevo.mobile.network.ThreadsNetworkModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RouterActivity extends BaseActivity {

    /**
     * These are requested together with the required ones, but a denial here never blocks startup,
     * because onRequestPermissionsResult checks only ALL_PERMISSIONS_REQUIRED.
     */
    private static final String[] ALL_PERMISSIONS_OPTIONAL = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * A denial of any of these in the permission result keeps the activity on the permission
     * screen.
     */
    private static final String[] ALL_PERMISSIONS_REQUIRED = {
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.USE_SIP,
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.RECEIVE_BOOT_COMPLETED,
        Manifest.permission.BROADCAST_STICKY,
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.DISABLE_KEYGUARD,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.MODIFY_AUDIO_SETTINGS,
        Manifest.permission.VIBRATE,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.WAKE_LOCK,
        Manifest.permission.VIBRATE
    };

    /**
     * Set by processIntentData for send, sendto and tel launches; being static, it keeps its value
     * after this activity finishes.
     */
    public static boolean launchedFromOtherApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_please_provide_permissions);
        // When every listed permission is already granted, startup begins at once; otherwise the
        // permission layout stays until the user taps the button.
        if (requiredPermissions().size() <= 0) {
            afterPermissionsGranted();
        }
    }

    private String[] getAllPermissions() {
        // Optional entries come first and required ones follow, so the array holds 2 + 18 = 20
        // names.
        String[] allPermissions = new String[ALL_PERMISSIONS_OPTIONAL.length + ALL_PERMISSIONS_REQUIRED.length];
        System.arraycopy(ALL_PERMISSIONS_OPTIONAL, 0, allPermissions, 0, ALL_PERMISSIONS_OPTIONAL.length);
        System.arraycopy(ALL_PERMISSIONS_REQUIRED, 0, allPermissions, ALL_PERMISSIONS_OPTIONAL.length, ALL_PERMISSIONS_REQUIRED.length);
        return allPermissions;
    }

    private void requestPermissions() {
        final Set<String> requiredPermissions = requiredPermissions();
        // The request code 10011 must match the case in onRequestPermissionsResult, or the result
        // is ignored.
        if (requiredPermissions.size() > 0)
            ActivityCompat.requestPermissions(RouterActivity.this, requiredPermissions.toArray(new String[0]), 10011);
        else
            afterPermissionsGranted();
    }

    /**
     * An empty set means every listed permission is granted; the check runs afresh on each call.
     */
    private Set<String> requiredPermissions() {
        String[] allPermissions = getAllPermissions();
        final Set<String> requiredPermissions = new HashSet<>();
        for (int i = 0; i < allPermissions.length; ++i) {
            int res = ActivityCompat.checkSelfPermission(this, allPermissions[i]);
            if (res != PackageManager.PERMISSION_GRANTED)
                requiredPermissions.add(allPermissions[i]);
        }
        return requiredPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Maps each permission name in the result to its grant code; names not in the result are
        // absent from the map.
        Map<String, Integer> perms = new HashMap<>();

        for (int i = 0; i < grantResults.length; i++) {
            Log.w("PERMS", permissions[i] + ": " + grantResults[i]);
            perms.put(permissions[i], grantResults[i]);
        }

        switch (requestCode) {
            case 10011:
                // An empty result, as when the request is interrupted, leaves the screen as it is
                // so the user can tap again.
                if (perms.size() <= 0)
                    return;
                // Only permissions present in the result are checked
                for (String permission: ALL_PERMISSIONS_REQUIRED) {
                    if (perms.containsKey(permission) && perms.get(permission) != PackageManager.PERMISSION_GRANTED)
                        return;
                }
                afterPermissionsGranted();
        }
    }

    /**
     * Missing permissions are worked out again at click time, so a second tap asks only for those
     * still not granted.
     */
    public void providePermissionsButtonClicked(View v) {
        requestPermissions();
    }

    /**
     * Starts exactly one task; its completion reaches onAsyncTaskFinished under the matching
     * AvtTask value.
     */
    private void afterPermissionsGranted() {
        setContentView(R.layout.activity_startup);
        if (App.getInstance().isLoggedIn()) {
            // Clears the skip flag that an earlier successful run set, before the tasks start
            // again.
            PrivateStartupTasks.resetSkipNextRun();
            NewAsyncTaskManager.getInstance().runAsyncTask(new PrivateStartupTasks());
        }
        else
            NewAsyncTaskManager.getInstance().runAsyncTask(new GetApplicationPublicConfigurationDataTask());
    }

    @Override
    public void onAsyncTaskFinished(AvtTask taskName, JSONObject result, int taskStatusKey) {
        super.onAsyncTaskFinished(taskName, result, taskStatusKey);
        Intent intent;
        switch (taskName) {
            case PRIVATE_STARTUP_TASKS:
                // Stops this activity from receiving later task completions, since it is about to
                // navigate away.
                NewAsyncTaskManager.getInstance().removeAsyncTaskStatusListener(this);
                // Runs with afterLogin true, so shared text or a dialed number reaches
                // MainActivity's static fields before that screen opens.
                processIntentData(getIntent(), true);
                // Success sets the skip flag so the next private startup can be skipped.
                if (taskStatusKey == AvtAsyncTask.STAT_SUCCESSFUL) {
                    PrivateStartupTasks.setSkipNextRun();
                }
                Preferences prefs = App.getInstance().getPreferences();
                if (prefs.isProfileCompleted()) {
                    // A stored JWT leads straight to MainActivity; without one, a token is
                    // requested first.
                    if (prefs.getJwtToken() != null) {
                        startMainActivity();
                        break;
                    }
                    // The request sends the OpenUDID and the stored number without its plus sign,
                    // e.g. "+15551234567" becomes "15551234567".
                    AuthenticationApi api = ThreadsNetworkModule.INSTANCE.getRetrofit().create(AuthenticationApi.class);
                    String phoneNumber = prefs.getPhoneNumber();
                    String token = OpenUDID_manager.getOpenUDID();
                    // The callback runs later, so the activity stays on the startup layout until
                    // one of its branches navigates.
                    api.generateJwt(token, phoneNumber.replace("+", "")).enqueue(new Callback<AuthenticationThreadsResponse>() {
                        @Override
                        public void onResponse(Call<AuthenticationThreadsResponse> call, Response<AuthenticationThreadsResponse> response) {
                            // An HTTP error here, or an error field in the body below, clears the
                            // stored phone number and PIN so the user enters them again.
                            if(!response.isSuccessful()) {
                                prefs.setPhoneNumber(null);
                                prefs.setPinCode(null);
                                startPhoneNumberActivity();
                                return;
                            }
                            if(response.body().getError() != null) {
                                prefs.setPhoneNumber(null);
                                prefs.setPinCode(null);
                                startPhoneNumberActivity();
                                return;
                            }
                            // The stored token lets the next private startup go straight to
                            // MainActivity.
                            prefs.setJwtToken(response.body().getPayload().getToken());
                            startMainActivity();
                        }

                        @Override
                        public void onFailure(Call<AuthenticationThreadsResponse> call, Throwable t) {
                            // A network failure opens phone entry without clearing the stored
                            // number and PIN, unlike the error responses above.
                            startPhoneNumberActivity();
                        }
                    });
                }
                else {
                    // A profile that is not complete leads to account creation instead of the
                    // token check.
                    intent = new Intent(this, CreateAccountActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case GET_APPLICATION_PUBLIC_CONFIGURATION_DATA:
                intent = new Intent(this, PhoneNumberActivity.class);
                // Passes the task status on, so PhoneNumberActivity can tell whether the public
                // configuration loaded.
                intent.putExtra("taskStatusKey", taskStatusKey);
                startActivity(intent);
                finish();
                break;
        }
    }

    private void startPhoneNumberActivity() {
        Intent intent = new Intent(this, PhoneNumberActivity.class);
        startActivity(intent);
        finish();
    }
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Copies the launching intent's extras, such as a notification payload, into the
        // MainActivity intent.
        checkForNotification(intent);
        startActivity(intent);
        finish();
    }

    private void checkForNotification(Intent intent) {
        if(getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
    }

    @Override
    public void onSessionExpired(AvtTask task, String accessToken) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Handles three kinds of launch: SENDTO, SEND with plain text, and CALL, DIAL or VIEW with a
     * tel URI; with afterLogin false, only the flag is set.
     */
    private void processIntentData(Intent intent, boolean afterLogin) {
        if (intent == null)
            return;
        if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
            if(afterLogin) {
                String recipient = intent.getDataString();
                // Dashes are removed first, then the prefixes, e.g. "smsto:555-1234" becomes
                // "smsto:5551234" and then "5551234".
                recipient = recipient.replace("-", "");
                recipient = recipient.replace("smsto:", "");
                recipient = recipient.replace("sms:", "");
            }
            launchedFromOtherApp = true;
        } else if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
            if (afterLogin) {
                // The shared text is kept in a static field of MainActivity rather than passed as
                // an extra.
                MainActivity.smsBody = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
            launchedFromOtherApp = true;

        } else if ((Intent.ACTION_CALL.equals(intent.getAction()) ||
                Intent.ACTION_DIAL.equals(intent.getAction()) ||
                Intent.ACTION_VIEW.equals(intent.getAction())) &&
                "tel".equals(intent.getData().getScheme())) {

            if (afterLogin) {
                // The number is read from the launching intent and reduced to digits only.
                String dialedPhoneNumber = PhoneNumberUtils.getNumberFromIntent(getIntent(), this);
                MainActivity.dialedPhoneNumber = AvtPhoneNumber.filterDigits(dialedPhoneNumber);
            }
            launchedFromOtherApp = true;
        }
    }
}
