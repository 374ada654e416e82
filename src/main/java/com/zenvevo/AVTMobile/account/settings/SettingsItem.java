/*
 * Models one settings row, either a header with just a title or a typed switch with two hint texts
 * and a checked state. Strings are resolved from resource ids at construction. setItemChecked
 * stores the new state in the field used by getHint and writes it to the matching preference.
 */
package com.zenvevo.AVTMobile.account.settings;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.Preferences;

public class SettingsItem {

    private ItemTypes type;
    private boolean checked;

    private final String text;
    private String hint;
    private String hint2;

    private boolean needInternet = true;
    private boolean isHeader = false;

    /**
     * Header rows leave type and both hints null, which is why the adapter checks isHeader before
     * getType.
     */
    public SettingsItem(final int id) {
        isHeader = true;
        text = App.getInstance().getString(id);
    }

    private SettingsItem(ItemTypes type, final String text, final String hint, final String hint2, boolean checked, boolean needInternet) {
        this.type = type;
        this.text = text;
        this.hint = hint;
        this.hint2 = hint2;
        this.checked = checked;
        this.needInternet = needInternet;
    }

    /**
     * Defaults needInternet to true, so offline changes to such a switch are ignored.
     */
    public SettingsItem(ItemTypes type, final int id, final int hintId, final int hint2Id, boolean checked) {
        this(type, id, hintId, hint2Id, checked, true);
    }

    public SettingsItem(ItemTypes type, final int id, final int hintId, final int hint2Id, boolean checked, boolean needInternet) {
        this(type, App.getInstance().getString(id), App.getInstance().getString(hintId), App.getInstance().getString(hint2Id), checked, needInternet);
    }

    public final boolean isChecked() {
        return checked;
    }

    public final String getText() {
        return text;
    }

    /**
     * Unchecked items show hint2 when one is set. For example, checked false with hint2 "off"
     * returns "off", while checked true returns hint.
     */
    public final String getHint() {
        if (checked == false && hint2 != null) {
            return hint2;
        }
        return hint;
    }

    public String getKey() {
        return type.toString();
    }

    public ItemTypes getType() {
        return type;
    }

    public final boolean isNeedInternet() {
        return needInternet;
    }

    public boolean isHeader() {
        return isHeader;
    }

    /**
     * The field is set before the switch so getHint reflects the change. HIDE_CALLER_ID,
     * SHOW_NOTIFICATION and DEV_API_TYPE each persist it, while CLEAR_CACHE keeps it only in
     * memory.
     */
    public void setItemChecked(boolean isChecked) {
        Preferences preferences = App.getInstance().getPreferences();
        checked = isChecked;

        switch (type) {
            case HIDE_CALLER_ID: {
                preferences.setCallerIdStatus(checked);
                break;
            }
            case SHOW_NOTIFICATION: {
                preferences.setNotifySmsReceived(checked);
                break;
            }
            case DEV_API_TYPE: {
                preferences.setDeveloperBuild(checked);
                break;
            }
            case CLEAR_CACHE: {
                break;
            }
        }
    }

    /**
     * Each constant carries the key sent to the server; DEV_API_TYPE's empty name marks it as
     * local only.
     */
    enum ItemTypes {
        HIDE_CALLER_ID("hide_caller_id"),
        SHOW_NOTIFICATION("message_notification"),
        CLEAR_CACHE("clear_cache"),
        DEV_API_TYPE("");

        // declaring private variable for storing data
        private final String name;

        ItemTypes(String s) {
            name = s;
        }

        // toString() method of enum
        @Override
        public String toString() {
            return this.name;
        }
    }


}
