/*
 * Renders settings rows in three layouts: section headers, switch rows, and a clear-cache label
 * that opens ClearCacheActivity. A switch change writes the new state through
 * SettingsItem.setItemChecked, starts SetAccountSettingsTask when the item has a non-empty key,
 * and refreshes the list so the hint follows the state. When offline, items that need a connection
 * ignore the change, and the click handler shows the offline dialog and flips the switch back.
 */
package com.zenvevo.AVTMobile.account.settings;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.SetAccountSettingsTask;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.mobile.clearCache.ClearCacheActivity;

import java.util.List;

class SettingsAdapter extends ArrayAdapter<SettingsItem> {
    /**
     * View-type codes returned by getItemViewType; ListView requires every code to be below
     * ITEM_VIEW_COUNT, which it also uses to size its recycling pools.
     */
    private static final int ITEM_VIEW_ITEM = 0;
    private static final int ITEM_VIEW_HEADER = 1;
    private static final int ITEM_VIEW_CLEAR_CACHE = 2;
    private static final int ITEM_VIEW_COUNT = 3;

    private final LayoutInflater mInflater;
    private final BaseActivity mActivity;

    public SettingsAdapter(final Context context, final List<SettingsItem> objects, final BaseActivity activity) {
        super(context, R.layout.settings_item, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mActivity = activity;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_VIEW_COUNT;
    }

    /**
     * Headers are checked first because a header item has no type; CLEAR_CACHE gets its own
     * layout, and every other item is a switch row.
     */
    @Override
    public int getItemViewType(int position) {
        SettingsItem item = getItem(position);
        if (item.isHeader()) return ITEM_VIEW_HEADER;
        if (item.getType() == SettingsItem.ItemTypes.CLEAR_CACHE)
            return ITEM_VIEW_CLEAR_CACHE;

        return ITEM_VIEW_ITEM;
    }

    /**
     * convertView is never reused: each case inflates a fresh row and attaches new listeners, so
     * no listener from an earlier position can linger.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        int type = getItemViewType(position);
        View v = convertView;
        switch (type) {
            case ITEM_VIEW_ITEM:
                v = mInflater.inflate(R.layout.settings_item, parent, false);

                TextView text = v.findViewById(R.id.settings_item_text);
                text.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
                text.setText(getItem(position).getText());

                TextView hintText = v.findViewById(R.id.settings_item_hint);
                hintText.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
                hintText.setText(getItem(position).getHint());

                final SwitchCompat switchButton = v.findViewById(R.id.settings_item_switch);
                switchButton.setChecked(getItem(position).isChecked());

                // Clicking a CompoundButton toggles it before this listener runs, so the change
                // listener has already fired and returned early. Here the switch is flipped back
                // to undo the visible toggle.
                switchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!App.getInstance().isOnline() && getItem(position).isNeedInternet() == true) {
                            DialogUtils.showOfflineDialog(mActivity);

                            if (((SwitchCompat) v).isChecked()) {
                                ((SwitchCompat) v).setChecked(false);
                            } else {
                                ((SwitchCompat) v).setChecked(true);
                            }
                        }
                    }
                });

                switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // Returning here keeps offline changes from reaching preferences or the
                        // server; this also covers the revert made by the click listener.
                        if (!App.getInstance().isOnline() && getItem(position).isNeedInternet())
                            return;

                        getItem(position).setItemChecked(isChecked);

                        // The key is the enum's string name; DEV_API_TYPE's is empty, so that
                        // switch only changes the local preference.
                        String key = getItem(position).getKey();
                        if (key.length() != 0)
                            NewAsyncTaskManager.getInstance().runAsyncTask(new SetAccountSettingsTask(key, isChecked));

                        // Redraws rows so getHint can pick the text for the new state.
                        notifyDataSetChanged();
                    }
                });

                // Tapping anywhere on the row goes through the same click and change path as
                // tapping the switch.
                v.findViewById(R.id.settings_item_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchButton.performClick();
                    }
                });
            break;
            case ITEM_VIEW_HEADER:
                v = mInflater.inflate(R.layout.header_view, parent, false);
                TextView headerName = v.findViewById(R.id.header_item_name);
                headerName.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
                headerName.setText(getItem(position).getText());
                break;
            case ITEM_VIEW_CLEAR_CACHE:
                v = mInflater.inflate(R.layout.item_setting_label, parent, false);
                TextView tv = v.findViewById(R.id.settings_item_text);
                tv.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
                tv.setText(getItem(position).getText());
                // The clear-cache row has no switch; tapping it only starts ClearCacheActivity.
                v.findViewById(R.id.item_settings_label_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), ClearCacheActivity.class);
                        getContext().startActivity(intent);
                    }
                });
                break;
        }

        return v;
    }
}
