/*
 * Fetches account info for the connection type captured when the task is built, then copies each
 * optional field of the response's "result" object into the shared preferences. Most fields are
 * written only when present. "balance" is read without a check, so a response without it stops the
 * remaining writes and reports failure. Notification sets are rebuilt from nested JSON text only
 * while preferences.hasUserNotifications() is false, and a "delete_all_notifications" key clears
 * them instead. In every case the finally block passes the raw response and the final status to
 * onAsyncTaskFinished once.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import android.content.Context;
import android.util.Log;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.Preferences;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.eventTrackers.AppsFlyerWrapper;
import com.zenvevo.AVTMobile.networking.APIDigestClient;
import com.zenvevo.mobile.util.SystemManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAccountInfoTask extends AvtApiPrivateAsyncTask {
    private static final String TAG = GetAccountInfoTask.class.getName();

    /**
     * Read once in the constructor, so a request sent later still uses the connection type seen at
     * construction.
     */
    private final String mConnectionType;

    public GetAccountInfoTask(Context context) {
        super(AvtTask.GET_ACCOUNT_INFO);
        mConnectionType = SystemManager.INSTANCE.connectionType(context).getValue();
    }

    @Override
    public void runPrivateTask() {
        JSONObject jsonObject = null;
        // Stays STAT_ERROR unless every step through the end of the "result" branch succeeds. Any
        // throw, or a response without "result", is reported as failure.
        int errorCode = STAT_ERROR;

        try {
            // If this call throws, jsonObject stays null, and that null is what the finally block
            // reports.
            jsonObject = APIDigestClient.getInstance().getAccountInfo(mConnectionType);

            if (hasElement(jsonObject, "result")) {
                JSONObject result = jsonObject.getJSONObject("result");
                Preferences preferences = App.getInstance().getPreferences();
                if (hasElement(result, "level")) {
                    JSONObject level = result.getJSONObject("level");
                    if (hasElement(level, "display_color")) {
                        preferences.setStatusLableColor(level.getString("display_color"));
                    }

                    if (hasElement(level, "current_level")) {
                        String currentLevel = level.getString("current_level");
                        // Writes only when the level differs from the stored one, so an unchanged
                        // level causes no preference write.
                        if (!preferences.getAccStatus().equals(currentLevel)) {
                            preferences.setAccStatus(currentLevel);
                        }
                    }

                    // The whole level object is stored even when neither key above was present.
                    preferences.setAccountStatusDetails(level);
                }

                if (hasElement(result, "free_minutes_config")) {
                    preferences.setEarnFreeCreditsContent(result.getString("free_minutes_config"));
                }

                if (hasElement(result, "invite_button")) {
                    preferences.setAccountInviteDetails(result.getJSONObject("invite_button"));
                }

                if (hasElement(result, "user_id")) {
                    // Each ID is read in its own try, so a value of the wrong type is tracked but
                    // does not skip the fields after it or turn the task into a failure.
                    try {
                        preferences.setUserId(result.getInt("user_id"));
                    } catch (Throwable throwable) {
                        trackException(throwable);
                    }
                }

                if (hasElement(result, "ad_user_id")) {
                    try {
                        preferences.setAdUserId(result.getString("ad_user_id"));
                    } catch (Throwable throwable) {
                        trackException(throwable);
                    }

                }

                if (hasElement(result, "fyber_user_id")) {
                    try {
                        preferences.setFyberUserId(result.getInt("fyber_user_id"));
                    } catch (Throwable throwable) {
                        trackException(throwable);
                    }
                }
                // The key's presence alone clears both sets with null, and any "notifications"
                // payload in the same response is ignored.
                if (hasElement(result, "delete_all_notifications")) {
                    preferences.setAccountWarningNotifications(null);
                    preferences.setAccountOkNotifications(null);
                } else {
                    Set<String> warningSet = null;
                    Set<String> okSet = null;
                    // When hasUserNotifications() is true, the stored sets are left untouched even
                    // if the response carries new ones.
                    if (hasElement(result, "notifications") && !preferences.hasUserNotifications()) {
                        try {
                            // The value is parsed from its string form, which works for a nested
                            // object too, since getString returns that object's JSON text.
                            JSONObject notificationsObject = new JSONObject(result.getString("notifications"));
                            // warnings are only read when the "ok" list is present
                            if (hasElement(notificationsObject, "ok")) {
                                try {
                                    JSONArray okArray = new JSONArray(notificationsObject.getString("ok"));
                                    // An empty array leaves okSet null rather than an empty set,
                                    // and duplicates collapse, so ["a","a","b"] gives a set of
                                    // two.
                                    if (okArray.length() != 0) {
                                        okSet = new HashSet<String>();
                                        for (int i = 0; i < okArray.length(); i++) {
                                            okSet.add(okArray.getString(i));
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                                try {
                                    // A missing "warning" key throws here and is only logged,
                                    // leaving warningSet null while okSet keeps its values.
                                    JSONArray warningArray = new JSONArray(notificationsObject.getString("warning"));
                                    if (warningArray.length() != 0) {
                                        warningSet = new HashSet<String>();
                                        for (int i = 0; i < warningArray.length(); i++) {
                                            warningSet.add(warningArray.getString(i));
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        // Runs even after a parse error, so a malformed payload replaces both
                        // stored sets with whatever was built, possibly null.
                        preferences.setAccountWarningNotifications(warningSet);
                        preferences.setAccountOkNotifications(okSet);
                    }
                }

                if (hasElement(result, "current_hash")) {
                    preferences.setCurrentHash(result.getString("current_hash"));
                }

                if (hasElement(result, "send_token")) {
                    preferences.setSendToken(result.getBoolean("send_token"));
                }

                if (hasElement(result, "topup_details")) {
                    preferences.setTopUpUrl(result.getString("topup_details"));
                }

                // No presence check: a missing "balance" throws, the catch below tracks it, the
                // fields after this line are not saved and the status stays STAT_ERROR, while the
                // writes above remain.
                preferences.setBalance(result.getString("balance"));

                if (hasElement(result, "balance_currency")) {
                    preferences.setBalanceCurrency(result.getString("balance_currency"));
                }

                if (hasElement(result, "transport_type")) {
                    // Stored lowercased, so "ABC" is saved as "abc".
                    preferences.setTransportType(result.getString("transport_type").toLowerCase());
                }

                // This key and the next two are tested with JSONObject.has rather than hasElement.
                if (result.has("earn_pending_balance")) {
                    preferences.setPendingBalance(result.getString("earn_pending_balance"));
                }

                if (result.has("invite_friend_button_text")) {
                    preferences.setInviteFriendButtonText(result.getString("invite_friend_button_text"));
                }

                // Only presence matters; the value is never read, and the tracker call repeats on
                // every run that sees the key.
                if(result.has("user_500bp_level_reached")) {
                    AppsFlyerWrapper.user500BPLevelReached();
                }

                // Reached only after every unguarded read above has succeeded.
                errorCode = STAT_SUCCESSFUL;
            }
        } catch (Throwable throwable) {
            // Catching Throwable means errors as well as exceptions are tracked here instead of
            // propagating, and the finally block still reports.
            trackException(throwable);
        } finally {
            onAsyncTaskFinished(jsonObject, errorCode);
        }
    }
}
