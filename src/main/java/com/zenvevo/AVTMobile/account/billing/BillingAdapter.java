/*
 * Binds BillingItem entries to billing_item rows for the billing list. It reads directly from the
 * list it was given, so changes the owner makes to that list show up after notifyDataSetChanged.
 * Rows are recycled through convertView, with a ViewHolder kept in the view's tag. The six
 * TextViews are looked up and given the typeface only when a row is first inflated.
 */
package com.zenvevo.AVTMobile.account.billing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;

import java.util.ArrayList;

class BillingAdapter extends BaseAdapter {

    private final ArrayList<BillingItem> data;
    private final Context context;

    public BillingAdapter(Context context, ArrayList<BillingItem> data) {
        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public BillingItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // BillingItem declares no hashCode, so each id comes from the object's identity rather
        // than its contents.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        View view = convertView;
        ViewHolder holder;

        if (view == null) {
            // The context is cast to Activity to reach its inflater, so the adapter must be
            // created with an Activity.
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.billing_item, viewGroup, false);

            Typeface typeface = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR);

            holder = new ViewHolder();
            holder.description = view.findViewById(R.id.billing_item_desc);
            holder.description.setTypeface(typeface);
            holder.date = view.findViewById(R.id.billing_item_date);
            holder.date.setTypeface(typeface);
            holder.time = view.findViewById(R.id.billing_item_time);
            holder.time.setTypeface(typeface);
            holder.activity = view.findViewById(R.id.billing_item_activity);
            holder.activity.setTypeface(typeface);
            holder.prefix = view.findViewById(R.id.billing_item_prefix);
            holder.prefix.setTypeface(typeface);
            holder.duration = view.findViewById(R.id.billing_item_duration);
            holder.duration.setTypeface(typeface);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        BillingItem item = data.get(position);
        // The description is parsed as HTML and flattened to plain text, so tags are dropped and
        // entities are decoded.
        holder.description.setText(Html.fromHtml(item.getDescription()).toString());
        holder.date.setText(item.getDate());
        holder.time.setText(item.getTime());
        holder.duration.setText(item.getDuration());
        // The prefix view shows the currency and the activity column shows the cost.
        holder.prefix.setText(item.getCurrency());
        holder.activity.setText(item.getCost());

        return view;
    }

    private class ViewHolder {
        TextView description;
        TextView date;
        TextView time;
        TextView activity;
        TextView duration;
        TextView prefix;
    }

}
