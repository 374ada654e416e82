/*
 * Builds one list row per FreeCreditsItem. Each row is inflated from the row layout, and the item
 * fills in its own label and icon. The row's text color and background are then chosen from the
 * item's enabled flag, and row clicks are forwarded to the item. isEnabled(position) reports the
 * same flag, so the ListView treats disabled rows as non-selectable.
 */
package com.zenvevo.AVTMobile.account.freeMinutes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;

import java.util.List;

public class FreeCreditsAdapter extends ArrayAdapter<FreeCreditsItem> {

    private final Context mContext;

    public FreeCreditsAdapter(Context context, List<FreeCreditsItem> values) {
        super(context, R.layout.free_credits_list_item, values);
        this.mContext = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // attachToRoot is false because the ListView attaches the returned row itself, while the
        // parent still supplies the layout params.
        View rowView = inflater.inflate(R.layout.free_credits_list_item, parent, false);
        ImageView itemImg = rowView.findViewById(R.id.free_credits_item_img);
        TextView itemText = rowView.findViewById(R.id.free_credits_item_text);
        itemText.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        final FreeCreditsItem item = getItem(position);
        item.initFreeCreditItem(itemText, itemImg);
        // Enabled and disabled rows differ only in text color and background. The click listener
        // below is set in both cases, and onItemClicked returns at once for a disabled item.
        final int textColor = item.isEnabled() ? R.color.text_dark_blue_2 : R.color.text_dark_blue_5;
        final int layoutBg = item.isEnabled() ? R.drawable.list_item_bg : R.drawable.list_item_bg_disabled;
        itemText.setTextColor(ContextCompat.getColor(mContext, textColor));
        rowView.setBackground(ContextCompat.getDrawable(mContext, layoutBg));

        rowView.setOnClickListener(view -> item.onItemClicked());

        return rowView;
    }

    @Override
    public boolean isEnabled(int position) {
        FreeCreditsItem item = getItem(position);
        // A null item at this position counts as disabled.
        if (item != null) { return item.isEnabled(); }
        return false;
    }
}
