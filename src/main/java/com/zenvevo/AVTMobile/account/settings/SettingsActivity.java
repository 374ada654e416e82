/*
 * Shows the settings list: getItems builds headers and switch rows from current preferences, and
 * SettingsAdapter renders them. When the account-settings task succeeds, the list is rebuilt from
 * preferences so the switches show the stored values.
 */
package com.zenvevo.AVTMobile.account.settings;

import android.os.Bundle;
import android.widget.ListView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.Preferences;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.asyncTasks.AvtAsyncTask;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;

import java.util.ArrayList;

import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {

    private SettingsAdapter adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        configureToolbar(R.id.settings_toolbar, R.mipmap.toolbar_close);

        final ListView settingsListView = findViewById(R.id.settings_listview);
        // The activity is passed twice: once as the context for inflating rows and once so the
        // adapter can show the offline dialog.
        adapter = new SettingsAdapter(this, getItems(), this);
        settingsListView.setAdapter(adapter);
    }

    /**
     * Order matters, since each header row must come before its items. Only the caller-ID switch
     * uses the constructor that requires a connection; the cache and developer rows pass false.
     */
    private ArrayList<SettingsItem> getItems() {

        Preferences preferences = App.getInstance().getPreferences();
        ArrayList<SettingsItem> items = new ArrayList<>();

        items.add(new SettingsItem(R.string.settings_header_call));
        items.add(new SettingsItem(SettingsItem.ItemTypes.HIDE_CALLER_ID, R.string.hide_caller_id, R.string.hide_caller_id_hint,
                R.string.hide_caller_id_hint, preferences.getCallerIdStatus()));

        items.add(new SettingsItem(R.string.cache_settings));
        items.add(new SettingsItem(SettingsItem.ItemTypes.CLEAR_CACHE, R.string.clear_cache, R.string.clear_cache, R.string.clear_cache, false, false));

        // The developer API switch is left out of store builds.
        if (!App.getInstance().isStoreBuild()) {
            items.add(new SettingsItem(SettingsItem.ItemTypes.DEV_API_TYPE, R.string.dev_api, R.string.dev_api, R.string.dev_api, preferences.isDeveloperBuild(), false));
        }
        return items;
    }

    @Override
    public void onAsyncTaskFinished(AvtTask taskName, JSONObject response, int errCode) {
        if (taskName == AvtTask.GET_ACCOUNT_SETTINGS && errCode == AvtAsyncTask.STAT_SUCCESSFUL) {
            // Clearing first keeps the rows from being duplicated when they are added again.
            adapter.clear();
            adapter.addAll(getItems());
            adapter.notifyDataSetChanged();
        }
    }
}
