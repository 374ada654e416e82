/*
 * Base class for the app's activities. In onCreate each activity registers with
 * NewAsyncTaskManager as a task status listener and becomes the static current instance. In
 * onDestroy it unregisters, unless a subclass opted out, and clears that instance if the instance
 * is still this activity. A finished flag set in those two callbacks backs isDestroyed and gates
 * the session-expired dialog, which resets the account and routes to RouterActivity. Call
 * preparation results (request 748) can reopen preparation after a timeout or offer a rating
 * dialog that posts to a call-quality endpoint, and a web screen result refetches account settings
 * and info.
 */
package com.zenvevo.AVTMobile.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.plans.RetrofitCalls;
import com.zenvevo.AVTMobile.asyncTasks.AsyncTaskStatusListener;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetAccountInfoTask;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetAccountSettingsTask;
import com.zenvevo.AVTMobile.call.PrepareCallActivity;
import com.zenvevo.AVTMobile.call.RemoteControlReceiver;
import com.zenvevo.AVTMobile.networking.AvtHttpDigestAuth;
import com.zenvevo.AVTMobile.receivers.ConnectionChangeReceiver;
import com.zenvevo.AVTMobile.utils.AVTConstants;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.AVTMobile.utils.ServerUrl;
import com.zenvevo.mobile.classes.WebActivity;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public abstract class BaseActivity extends AppCompatActivity implements
        AVTConstants,
        ConnectionChangeReceiver.OnNetworkEventListener,
        RemoteControlReceiver.OnHeadSetHookListener,
        AsyncTaskStatusListener {

    private static final String TAG = BaseActivity.class.getSimpleName();
    private static final String CLASS_NAME = BaseActivity.class.getSimpleName();

    /**
     * Set once the session-expired dialog is shown, so later expiry callbacks on this activity
     * don't stack more dialogs; nothing resets it.
     */
    private volatile boolean sessionExpiredDialogShow = false;

    /**
     * Starts true, so isDestroyed reports true until onCreate runs; onCreate clears it and
     * onDestroy sets it again.
     */
    private volatile boolean finished = true;

    /**
     * When true, onDestroy leaves this activity registered with NewAsyncTaskManager; onCreate
     * resets it to false, so a subclass must call setDonotRemoveListener after super.onCreate for
     * it to hold.
     */
    private volatile boolean donotRemoveListener;

    /**
     * Request code for the fine location permission; onRequestPermissionsResult matches on it.
     */
    private int REQUEST_LOCATION = 101;
    /**
     * Without fine location permission, it asks for it only when the system says no rationale is
     * due, and returns either way; the fetch then happens from onRequestPermissionsResult. With
     * permission, it fetches the last fused location with listeners that ignore the outcome.
     */
    @SuppressLint("MissingPermission")
    private void requestLastLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            String permissionFineLocation = Manifest.permission.ACCESS_FINE_LOCATION;

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionFineLocation)) {
                ActivityCompat.requestPermissions(this, new String[]{permissionFineLocation}, REQUEST_LOCATION);
            }

            return;
        }

        completeLocationRequest(locationListener -> { }, onFailure -> { });

    }

    /**
     * The listeners are bound to this activity, so the Play services task drops them when the
     * activity stops.
     */
    @SuppressLint("MissingPermission")
    private void completeLocationRequest(OnSuccessListener<? super Location> onSuccessListener,
                                         OnFailureListener onFailureListener) {
        LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                .addOnSuccessListener(BaseActivity.this, onSuccessListener)
                .addOnFailureListener(BaseActivity.this, onFailureListener);
    }

    // Prefers the most accurate fix from the last day, otherwise the newest known fix.
    @Deprecated
    @SuppressLint("MissingPermission")
    @Nullable
    public Location getMostAccurateLocation() {

        // Either fine or coarse permission is enough; with neither, no provider is queried and
        // null is returned.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return null;

        LocationManager mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = null;

        if (mLocationManager != null) {
            providers = mLocationManager.getAllProviders();
        }

        long now = System.currentTimeMillis();
        long oneDay = 86400 * 1000;

        // Cutoff in seconds, to match the per-fix timestamps below; e.g. with now at 90,000,000 ms
        // the cutoff is (90,000,000 − 86,400,000) / 1000 = 3,600 s.
        long oneDayBefore = (now - oneDay) / 1000;

        Location bestLocation = null;
        long bestLocationTimestamp = 0;
        float bestLocationAccuracy = Float.MAX_VALUE;
        boolean hasBest = false;
        if (providers != null) {
            for (String provider : providers) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                float accuracy = l.getAccuracy();
                long timestamp = l.getTime() / 1000;

                // Fixes newer than a day compete on accuracy alone, and the first such fix sets
                // hasBest, after which older fixes are ignored; until then the newest stale fix is
                // kept. E.g. A from 2 h ago at 20 m and B from 30 min ago at 50 m gives A, while
                // two fixes both two days old give the newer one.
                if (timestamp > oneDayBefore && accuracy < bestLocationAccuracy) {
                    bestLocation = l;
                    bestLocationAccuracy = accuracy;
                    bestLocationTimestamp = timestamp;
                    hasBest = true;
                } else if (!hasBest && timestamp > bestLocationTimestamp) {
                    bestLocation = l;
                    bestLocationTimestamp = timestamp;
                }
            }

            // Null when every provider returned no fix.
            return bestLocation;
        }

        return null;
    }

    protected void setDonotRemoveListener() {
        this.donotRemoveListener = true;
    }

    /**
     * Looks the toolbar up in the current content view, so call it after setContentView; only the
     * first TextView child gets the medium typeface.
     */
    public Toolbar configureToolbar(int toolbarId, int navigationIcon) {
        Toolbar toolbar = findViewById(toolbarId);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(navigationIcon);
        toolbar.setTitleTextColor(getResources().getColor(R.color.toolbar_dark_blue));
        for (int x = 0; x < toolbar.getChildCount(); x++) {
            View view = toolbar.getChildAt(x);
            if (view instanceof TextView) {
                ((TextView) view)
                        .setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_MEDIUM));
                break;
            }
        }
        return toolbar;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow acts like back, but the item still goes to the superclass, whose return
        // value is passed on.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the most recently created activity until that activity is destroyed.
     */
    private static BaseActivity instance;

    /**
     * Null before any activity is created or after the current one is destroyed.
     */
    public static BaseActivity getInstance() {
        return instance;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void hideKeyboard(View view) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void showKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles rather than shows, so calling it while the keyboard is up hides it.
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Clears stored preferences and digest auth state before routing to RouterActivity and
     * finishing this screen; the session-expired dialog's button calls it.
     */
    public void resetAccount() {
        App.getInstance().getPreferences().resetAll();
        AvtHttpDigestAuth.getInstance().resetDigests();
        Intent intent = new Intent(BaseActivity.this, RouterActivity.class);
        startActivity(intent);
        MainActivity.dialedPhoneNumber = null;
        finish();
    }

    @Override
    public boolean isDestroyed() {
        return finished;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.finished = false;
        NewAsyncTaskManager.getInstance().addAsyncTaskStatusListener(this);
        this.donotRemoveListener = false;
        // The last created activity wins the static slot.
        instance = this;
    }

    @Override
    protected void onDestroy() {

        // Marked first, so a session-expiry runnable that runs after this sees the activity as
        // finished and shows no dialog.
        this.finished = true;
        if (!this.donotRemoveListener) {
            this.donotRemoveListener = false;
            NewAsyncTaskManager.getInstance().removeAsyncTaskStatusListener(this);
        }
        // Keeps an older activity destroyed after a newer one was created from clearing the newer
        // one's slot.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // Call preparation result. A cancel with data shows the error title and text from the
        // extras. Result code 1 offers a timeout dialog whose click relaunches PrepareCallActivity
        // with the same extras and request code, so that result also comes back here.
        if (requestCode == 748) {

            if (data != null) {
                if (resultCode == RESULT_CANCELED) {
                    DialogUtils.showAlertDialog(this, data.getStringExtra("com.avtmobile.call_prepare_error_title"),
                            data.getStringExtra("com.avtmobile.call_prepare_error"), getString(R.string.dialog_ok), null, null, null);
                } else if (resultCode == 1) {
                    DialogUtils.showTimeOutDialog(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int button) {
                            Intent intent = new Intent(BaseActivity.this, PrepareCallActivity.class);
                            intent.putExtras(data);
                            startActivityForResult(intent, 748);
                        }
                    }, false);
                }
            }

            try {

                // Rating is offered only when the call outlasted the minimum: duration 31 against
                // min_duration 30 shows it, 30 does not. Both default to 0, so missing extras
                // never show it.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        if (data.getBooleanExtra("show_rate", false)) {
                            int duration = data.getIntExtra("duration",0);
                            int minDuration = data.getIntExtra("min_duration", 0);
                            if (duration > minDuration) {
                                showRateDialog(data.getStringExtra("dest"));
                            }

                        }
                    }
                }
            } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
            }
        } else if (requestCode == WebActivity.REQUEST_CODE) {
            // When the web screen returns, account settings and info are fetched again whatever the
            // result code.
            NewAsyncTaskManager.getInstance().runAsyncTask(new GetAccountSettingsTask());
            NewAsyncTaskManager.getInstance().runAsyncTask(new GetAccountInfoTask(this));

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Granted needs exactly one result; then the last location is fetched. Otherwise
        // requestLastLocation rechecks and asks again only when no rationale is due.
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                completeLocationRequest(locationListener -> { }, onFailure -> { });
                return;
            } else {
                requestLastLocation();
            }
        }
    }

    /**
     * Submit stays disabled and the comment box hidden until the user changes the rating. Outside
     * taps don't close the dialog, and the close view dismisses it without sending anything.
     */
    private void showRateDialog(final String dest) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);

        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.dialog_rate_call, null, false);
        builder.setView(v);
        final RatingBar ratingBar = v.findViewById(R.id.call_rating);
        final EditText comment = v.findViewById(R.id.comment);

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel()).setPositiveButton("Submit", (dialog, which) -> {
            float rating = ratingBar.getRating();
            sendRating(dest, rating, comment.getText().toString());
            dialog.cancel();
        });

        final AlertDialog dia = builder.create();
        dia.setCanceledOnTouchOutside(false);
        dia.show();
        // Dialog buttons exist only after show(), so this lookup must follow it.
        Button ok = dia.getButton(Dialog.BUTTON_POSITIVE);
        ok.setEnabled(false);
        ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> {
            ok.setEnabled(true);
            comment.setVisibility(View.VISIBLE);
        });

        v.findViewById(R.id.dialog_close).setOnClickListener(v1 -> {
            dia.dismiss();
        });
    }

    /**
     * Builds a new Retrofit client for each rating and posts the stored phone number, destination,
     * rating and comment; nothing is done with the response or the failure.
     */
    private void sendRating(String dest, float rating, String comment) {

        Retrofit.Builder builder = new Retrofit.Builder().
                baseUrl(ServerUrl.of("https://api.voicecalls.example"));
        Retrofit retrofit = builder.build();

        RetrofitCalls retrofitCalls = retrofit.create(RetrofitCalls.class);

        Call<Void> call = retrofitCalls.sendCallQuality(App.getInstance().getPreferences().getPhoneNumber(), dest, rating, comment);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.getMessage();
            }
        });
    }

    /**
     * Empty so subclasses override only the events they use; the network and headset hooks below
     * work the same way.
     */
    @Override
    public void onAsyncTaskFinished(AvtTask taskName, JSONObject response, int status) {
    }

    @Override
    public void onSessionExpired(AvtTask taskName, final String message) {
        // Unregisters at once so no further task callbacks reach this activity, then shows the
        // dialog on the UI thread.
        NewAsyncTaskManager.getInstance().removeAsyncTaskStatusListener(this);

        App.getInstance().runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown at most once, never on a finished activity and never on RouterActivity.
                if (!finished && !sessionExpiredDialogShow && !(BaseActivity.this instanceof RouterActivity)) {
                    DialogUtils.showAlertDialog(BaseActivity.this,
                            getString(R.string.dialog_title_expired),
                            message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    resetAccount();
                                }
                            });
                    sessionExpiredDialogShow = true;
                }
            }
        });
    }

    /**
     * Hook for subclasses, called from the listener that trackKeypadDoneButtonPress installs.
     */
    protected void onKeypadDonePressed() { }

    protected void trackKeypadDoneButtonPress(EditText keypadEditText) {
        keypadEditText.setOnEditorActionListener((textView, i, keyEvent) -> {
            // Fires on a hardware Enter key event or the IME Done action; returning false leaves
            // the editor's default handling in place.
            if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || i == EditorInfo.IME_ACTION_DONE)) {
                onKeypadDonePressed();
            }
            return false;
        });
    }

    @Override
    public void onNetworkConnected() { }

    @Override
    public void onNetworkDisconnected() { }

    @Override
    public void onHeadSetHook() { }
}
