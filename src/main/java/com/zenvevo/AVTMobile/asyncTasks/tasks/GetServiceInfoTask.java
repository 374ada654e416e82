/*
 * Fetches service info and copies its optional sections into the shared preferences: ad-unit keys
 * from "admob_config", several account and call settings, and support details. "admob_config" and
 * "call" arrive as JSON text that is parsed again before reading. A parse or type failure stops
 * the copy at that point, keeps the writes already made and reports STAT_ERROR.
 */
package com.zenvevo.AVTMobile.asyncTasks.tasks;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.Preferences;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.networking.APIDigestClient;

import org.json.JSONObject;

public class GetServiceInfoTask extends AvtApiPrivateAsyncTask {

    public GetServiceInfoTask() {
        super(AvtTask.GET_SERVICE_INFO);

    }

    @Override
    public void runPrivateTask() {
        JSONObject jsonObject = null;
        int errorCode = STAT_ERROR;
        final Preferences preferences = App.getInstance().getPreferences();

        try {
            jsonObject = APIDigestClient.getInstance().getServiceInfo();
            // Returning here still runs the finally block, so the listener gets STAT_ERROR along
            // with the raw response.
            if (!hasElement(jsonObject, "result")) return;
            JSONObject result = jsonObject.getJSONObject("result");

            if (hasElement(result, "admob_config")) {
                // Parsed from the string form, so either a nested object or a JSON string holding
                // one is accepted.
                JSONObject config = new JSONObject(result.getString("admob_config"));

                // Each of the four keys is either saved or overwritten with an empty string, so a
                // key dropped from a newer config does not keep its old stored value; outside this
                // section, absent keys leave preferences as they were.
                if (hasElement(config, "key_main")) {
                    preferences.setAdmobKeyMain(config.getString("key_main"));
                } else {
                    preferences.setAdmobKeyMain("");
                }

                if (hasElement(config, "key_interstitial")) {
                    preferences.setAdmobKeyInterstitial(config.getString("key_interstitial"));
                } else {
                    preferences.setAdmobKeyInterstitial("");
                }

                if (hasElement(config, "key_rewarded")) {
                    preferences.setAdmobKeyRewarded(config.getString("key_rewarded"));
                } else {
                    preferences.setAdmobKeyRewarded("");
                }

                if (hasElement(config, "key_banner")) {
                    preferences.setAdmobKeyBanner(config.getString("key_banner"));
                } else {
                    preferences.setAdmobKeyBanner("");
                }
            }

            if (hasElement(result, "account_items")) {
                preferences.setAccountItems(result.getString("account_items"));
            }
            if (hasElement(result, "profile_completed")) {
                preferences.setProfileCompleted(result.getBoolean("profile_completed"));
            }
            if (hasElement(result, "invite_friends")) {
                preferences.setInviteFriendDetails(result.getString("invite_friends"));
            }
            if (hasElement(result, "db.version")) {
                // getInt accepts numbers and numeric strings, so "3" becomes 3 and 3.7 is
                // truncated to 3; any other value throws and skips the "call" and "support"
                // sections.
                preferences.setGlobalDbVersion(result.getInt("db.version"));
            }
            if (hasElement(result, "timeout")) {
                preferences.setTymeOutSeconds(result.getInt("timeout"));
            }
            if (hasElement(result, "status_info")) {
                preferences.setStatusInfo(result.getString("status_info"));
            }

            if (hasElement(result, "call")) {
                // Parsed the same way as admob_config; each of its three keys is stored only when
                // present.
                JSONObject callObject = new JSONObject(result.getString("call"));
                if (hasElement(callObject, "types_available")) {
                    preferences.setCallTypesAvailable(callObject.getString("types_available"));
                }
                if (hasElement(callObject, "price_format")) {
                    preferences.setCallPriceFormatString(callObject.getString("price_format"));
                }
                if (hasElement(callObject, "currency")) {
                    preferences.setCallCurrencySign(callObject.getString("currency"));
                }
            }

            if (hasElement(result, "support")) {
                preferences.setSupportInfo(result.getJSONObject("support"));
            }

            // Reached only when every read above has succeeded.
            errorCode = STAT_SUCCESSFUL;
        } catch (Throwable throwable) {
            trackException(throwable);
        } finally {
            onAsyncTaskFinished(jsonObject, errorCode);
        }
    }
}
