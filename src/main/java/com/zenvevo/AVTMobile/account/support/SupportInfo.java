/*
 * Reads the support texts and the chat address from a JSON object kept in the app preferences,
 * with string resources as fallbacks. The constructor fills the fields in order. Any exception
 * stops it at that point, so every later field stays null. Each text getter returns the stored
 * value, or its matching resource string when that value is null. getChatUri has no fallback and
 * can return null.
 */
package com.zenvevo.AVTMobile.account.support;

import android.net.Uri;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.R;

import org.json.JSONObject;

class SupportInfo {

    private String chatLabel;
    private String chatHint;
    private String emailLabel;
    private String emailHint;
    private Uri chatUri;

    public SupportInfo() {
        JSONObject jsonObject = App.getInstance().getPreferences().getSupportInfo();
        try {
            JSONObject chat = jsonObject.getJSONObject("live_chat");

            chatHint =  chat.getString("hint");
            chatLabel =  chat.getString("label");
            chatUri = Uri.parse(chat.getString("url"));

            // This is read after the chat block, so a missing "email" object still leaves the chat
            // fields set.
            JSONObject email = jsonObject.getJSONObject("email");
            emailHint = email.getString("hint");
            emailLabel = email.getString("label");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public final String getChatHint() {
        return chatHint == null ? getString(R.string.problem_chat_hint) : chatHint;
    }

    public final String getChatLabel() {
        return chatLabel == null ? getString(R.string.problem_chat_label) : chatLabel;
    }

    public final String getEmailHint() {
        return emailHint == null ? getString(R.string.problem_email_hint) : emailHint;
    }

    public final String getEmailLabel() {
        return emailLabel == null ? getString(R.string.problem_email_label) : emailLabel;
    }

    public final Uri getChatUri() {
        return chatUri;
    }

    private String getString(int id) {
        return App.getInstance().getString(id);
    }
}
