/*
 * Base activity for screens that send a verification PIN; it asks for the verification types
 * offered for a number and sends the PIN itself. getPinVerificationTypes shows a loading dialog,
 * records the number and starts a task. showSendPinOptions parses a JSON reply holding a result
 * object, and it either sends at once when SMS is the single type listed or opens
 * SelectPinSendTypeActivity with the accepted types. sendPin starts a SendPinTask with the current
 * pinVerificationType. handleSendPindAsyncTaskRequest closes the shared loading dialog and shows
 * an error dialog for failed statuses, and subclasses supply trackException.
 */
package com.zenvevo.AVTMobile.activities;

import android.app.AlertDialog;
import android.content.Intent;

import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.asyncTasks.AvtAsyncTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetPinVerificationTypesTask;
import com.zenvevo.AVTMobile.asyncTasks.tasks.SendPinTask;
import com.zenvevo.AVTMobile.authentication.PhoneNumberActivity;
import com.zenvevo.AVTMobile.authentication.SelectPinSendTypeActivity;
import com.zenvevo.AVTMobile.utils.DialogUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SendPinActivity extends BaseActivity {

    /**
     * Shared by both requests; each new dialog replaces the reference, and dismissProgressDialog
     * closes only the latest.
     */
    protected AlertDialog loadingDialog;
    /**
     * Defaults to "sms" and is read when sendPin runs.
     */
    protected String pinVerificationType = "sms";
    /**
     * Maps a type id to its title and "other" values; it is set only when at least one listed type
     * is accepted.
     */
    protected HashMap<String, HashMap<String, String>> verificationTypes;
    protected String mPhoneNumber;

    protected void getPinVerificationTypes(String phoneNumber) {
        loadingDialog = DialogUtils.showProgressDialog(this, getString(R.string.loading), true);
        mPhoneNumber = phoneNumber;
        NewAsyncTaskManager.getInstance().runAsyncTask(new GetPinVerificationTypesTask(mPhoneNumber));
    }
    protected void showSendPinOptions(JSONObject data, String phoneNumber) {
        // Expects {"result":{"error":...}} or {"result":{"data":[{"id","title","other":{...}}]}};
        // any other shape, or any exception while parsing, shows the generic error dialog.
        if (data.has("result")) {
            try {
                data = data.getJSONObject("result");
                if (data.has("error")) {
                    DialogUtils.showAlertDialog(SendPinActivity.this, "Error", data.getString("error"));
                } else if (data.has("data")) {
                    JSONArray list = data.getJSONArray("data");
                    if (list.length() == 0) {
                        DialogUtils.showSomethingWentWrong(SendPinActivity.this);
                        return;
                    }
                    HashMap<String, HashMap<String, String>> availableVerificationTypes = new HashMap<String, HashMap<String, String>>();
                    for (int i = 0; i < list.length(); ++i) {
                        JSONObject jsType = list.getJSONObject(i);
                        String id = jsType.getString("id");
                        // Types whose id is not in PROVIDERS_LIST are dropped; when none is left the
                        // selector is not opened.
                        if (PhoneNumberActivity.PROVIDERS_LIST.contains(id)) {
                            HashMap<String, String> hash = new HashMap<String, String>();
                            String title = jsType.getString("title");
                            // The check uses the raw list length, so only a server list of exactly
                            // one sms entry sends at once; [{"id":"sms"},{"id":"x"}] goes to the
                            // selector instead.
                            if (list.length() == 1 && "sms".equals(id)) {
                                sendPin(phoneNumber);
                                return;
                            } else {
                                hash.put("title", title);
                                // Each key of "other" is copied as a string beside the title, so a
                                // key named "title" replaces it.
                                if (jsType.has("other")) {
                                    JSONObject jsOther = jsType.getJSONObject("other");
                                    Iterator<String> itr = jsOther.keys();
                                    while (itr.hasNext()) {
                                        final String key = itr.next();
                                        hash.put(key, jsOther.getString(key));
                                    }
                                }
                                availableVerificationTypes.put(id, hash);
                            }
                        }
                    }
                    if (availableVerificationTypes.isEmpty()) {
                        DialogUtils.showSomethingWentWrong(SendPinActivity.this);
                        return;
                    }
                    verificationTypes = availableVerificationTypes;

                    Intent intent = new Intent(this, SelectPinSendTypeActivity.class);
                    // A HashMap is Serializable, so the whole map travels as one extra.
                    intent.putExtra("com.zenvevo.AVTMobile.available_careers", availableVerificationTypes);
                    intent.putExtra("com.zenvevo.AVTMobile.phoneNumber", phoneNumber);
                    // The request code identifies this selection result for subclasses that handle
                    // onActivityResult.
                    startActivityForResult(intent, PhoneNumberActivity.SELECT_PIN_SEND_ACTIVITY_REQUEST_CODE);


                } else {
                    DialogUtils.showSomethingWentWrong(SendPinActivity.this);
                }
            }
            catch (Exception ex) {
                DialogUtils.showSomethingWentWrong(SendPinActivity.this);
            }
        }
        else {
            DialogUtils.showSomethingWentWrong(SendPinActivity.this);
        }
    }
    protected void dismissProgressDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    /**
     * Always dismisses the progress dialog; returns false for the error statuses STAT_ERROR to
     * STAT_OFFLINE, and true for any other status key.
     */
    protected boolean handleSendPindAsyncTaskRequest(JSONObject result, int taskStatusKey) {
        // Stays true for success and for any status not listed below.
        boolean handled = true;
        dismissProgressDialog();
        switch (taskStatusKey) {
            case AvtAsyncTask.STAT_ERROR:
            case AvtAsyncTask.STAT_CANCELED:
                handled = false;
                // Expects {"error":{"data":"message"}}; a missing key throws JSONException, which
                // is tracked before the generic dialog is shown.
                if (result != null && result.has("error")) {
                    try {
                        String error;
                        JSONObject errorJson = result.getJSONObject("error");
                        error = errorJson.getString("data");
                        DialogUtils.showLinkifiedAlert(this, getString(R.string.dialog_title_error), error, (dialog, which) -> dialog.dismiss());
                    } catch (JSONException e) {
                        trackException(e);
                        showSomethingWentWrongDialog();
                    }
                } else {
                    showSomethingWentWrongDialog();
                }
                break;
            case AvtAsyncTask.STAT_OFFLINE:
                handled = false;
                DialogUtils.showOfflineDialog(this, (dialog, which) -> dialog.dismiss());
                break;
            case AvtAsyncTask.STAT_TIMEOUT:
                handled = false;
                DialogUtils.showTimeOutDialog(this, (dialog, which) -> dialog.dismiss(), false);
                break;
        }
        return handled;
    }
    protected void sendPin(String phoneNumber) {
        loadingDialog = DialogUtils.showProgressDialog(this, getString(R.string.loading), true);
        // Reads pinVerificationType at call time, so a subclass must set it before calling.
        NewAsyncTaskManager.getInstance().runAsyncTask(new SendPinTask(phoneNumber, pinVerificationType, true ));
    }

    /**
     * Uses the try-again title, unlike the showSomethingWentWrong dialog in the parsing paths.
     */
    private void showSomethingWentWrongDialog() {
        DialogUtils.showAlertDialog(this, R.string.dialog_title_try_again, R.string.something_went_wrong);
    }

    /**
     * Receives JSONExceptions raised while reading an error reply.
     */
    protected abstract void trackException(Throwable e);

}
