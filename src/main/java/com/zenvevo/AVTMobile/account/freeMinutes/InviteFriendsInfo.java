/*
 * Reads the invite-details JSON from app preferences into fields inside the constructor. The
 * expected keys are share_code, descs_title, the new_descs array, details_link, and invite_info
 * holding email, other, invite_code and sms. Plain getters return the stored fields. The email and
 * other getters extract strings from those nested objects through getStringFromJSON, which turns
 * any failure into an empty string.
 */
package com.zenvevo.AVTMobile.account.freeMinutes;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invite-friend texts from preferences, read again on every getInstance so that the server's
 * latest texts (and another account's, after a reset) are shown.
 */
public class InviteFriendsInfo {
    private final static String CLASS_NAME = "InviteFriendsInfo";
    /**
     * Each getInstance call replaces this with a fresh object, so it only ever refers to the
     * latest one built.
     */
    private static InviteFriendsInfo instance = null;

    private String shareCode;
    private String code;
    private String descs_title;
    private JSONArray descs;
    private JSONObject emailInfo;
    private JSONObject otherInfo;
    private String smsInfo;
    private String detailsUrl;

    public static InviteFriendsInfo getInstance() {
        instance = new InviteFriendsInfo();
        return instance;
    }

    private InviteFriendsInfo() {
        JSONObject details = App.getInstance().getPreferences().getInviteFriendDetails();
        // Reading stops at the first missing required key, and the exception is tracked. For
        // example, if "new_descs" is absent, shareCode and descs_title are set, but descs,
        // detailsUrl and every invite_info field stay null. A null details object leaves all
        // fields null.
        try {
            shareCode = details.getString("share_code");
            descs_title = details.getString("descs_title");

            descs = details.getJSONArray("new_descs");
            detailsUrl = details.getString("details_link");

            JSONObject info = details.getJSONObject("invite_info");
            emailInfo = info.getJSONObject("email");
            otherInfo = info.getJSONObject("other");
            // invite_code and sms go through getStringFromJSON, so a missing one becomes an empty
            // string without aborting construction.
            code = getStringFromJSON(info, "invite_code");
            smsInfo = getStringFromJSON(info, "sms");
        } catch (Exception e) {
            AvtGoogleAnalitics.trackException(e, CLASS_NAME);
        }
    }

    public String getShareCode() {
        return shareCode;
    }

    public String getCode() {
        return code;
    }

    public ArrayList<String> getDescs() {
        ArrayList<String> result = new ArrayList<>();
        if (descs != null) {
            // Each element is turned into text with toString, so numbers or nested objects come
            // out as their string form. An element that fails to read is skipped.
            for (int i = 0; i < descs.length(); i++) {
                try {
                    result.add(descs.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public String getDescs_title() {
        return descs_title;
    }

    public String getDetailsUrl() {
        return detailsUrl;
    }

    public String getEmailSubject() {
        return getStringFromJSON(emailInfo, "subject");
    }

    public String getEmailBody() {
        return getStringFromJSON(emailInfo, "body");
    }

    public String getSmsText() {
        return smsInfo;
    }

    public String getOtherText() {
        return getStringFromJSON(otherInfo, "text");
    }

    public String getOtherTitle() {
        return getStringFromJSON(otherInfo, "title");
    }

    /**
     * Returns an empty string on any failure, including a null json or a missing key, and tracks
     * the exception. For example, with no "email" section the subject and body getters return an
     * empty string instead of throwing.
     */
    private String getStringFromJSON(JSONObject json, String key) {
        String result = "";
        try {
            result = json.getString(key);
        } catch (Exception e) {
            AvtGoogleAnalitics.trackException(e, CLASS_NAME);
        }
        return result;
    }
}
