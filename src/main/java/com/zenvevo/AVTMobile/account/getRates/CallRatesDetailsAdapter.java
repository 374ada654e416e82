/*
 * Binds CallRatesDetailsItem rows to a ListView using two row types: country header rows and rate
 * rows showing a destination, a regular price and a gold price. getItemViewType tells them apart
 * by the item's isCountry flag. ListView uses that type to recycle only matching views, so a
 * recycled rate row always carries its ViewHolder tag. Fonts and tier colours are applied once
 * when a row is inflated; text is set on every bind. Header rows are disabled so they cannot be
 * selected.
 */
package com.zenvevo.AVTMobile.account.getRates;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.AccountStatus;
import com.zenvevo.AVTMobile.utils.Utils;

import java.util.ArrayList;

class CallRatesDetailsAdapter extends BaseAdapter {

    private final ArrayList<CallRatesDetailsItem> data;
    private final LayoutInflater mInflator;
    private final int colorRegular;
    private final int colorGold;

    /**
     * View types must run from 0 to ITEM_VIEW_TYPE_COUNT - 1 for ListView recycling; here they are
     * 0 and 1.
     */
    private static final int ITEM_VIEW_TYPE_RATE = 0;
    private static final int ITEM_VIEW_TYPE_COUNTRY = 1;
    private static final int ITEM_VIEW_TYPE_COUNT = 2;

    /**
     * Only rate rows get a holder; header rows carry no tag and look their views up on each bind.
     */
    private static class ViewHolder {
        TextView destination;
        TextView regularPrice;
        TextView goldPrice;
    }

    public CallRatesDetailsAdapter(final Context context, final ArrayList<CallRatesDetailsItem> data, final int colorRegular, final int colorGold) {
        // Keeps a reference to the caller's list, not a copy.
        this.data = data;
        mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.colorRegular = colorRegular;
        this.colorGold = colorGold;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CallRatesDetailsItem getItem(final int position) {
        return data.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    @Override
    public long getItemId(final int position) {
        // CallRatesDetailsItem does not override hashCode, so the id is the item's identity hash.
        return data.get(position).hashCode();
    }

    @Override
    public int getItemViewType(final int position) {
        if (data.get(position).isCountry()) {
            return ITEM_VIEW_TYPE_COUNTRY;
        } else {
            return ITEM_VIEW_TYPE_RATE;
        }
    }

    @Override
    public boolean isEnabled(final int position) {
        // Country rows act as non-clickable section headers.
        return getItemViewType(position) != ITEM_VIEW_TYPE_COUNTRY;
    }


    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {
        final View rootView;
        ViewHolder holder = null;
        final int type = getItemViewType(position);

        // A null view means a fresh inflate. The layout, fonts and colours chosen here stay with
        // the view when it is recycled for another position of the same type.
        if (view == null) {
            rootView = mInflator.inflate((type == ITEM_VIEW_TYPE_RATE) ? R.layout.call_rates_details_item : R.layout.call_rate_header_view, parent, false);

            final Typeface regularTf = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR);
            final Typeface boldTf = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_BOLD);

            if (type == ITEM_VIEW_TYPE_RATE) {
                holder = new ViewHolder();

                holder.destination = rootView.findViewById(R.id.rates_detail_item_dst);
                holder.destination.setTypeface(regularTf);

                holder.regularPrice = rootView.findViewById(R.id.rates_detail_item_regular);
                // The account status is read at inflate time to bold the price column of the
                // user's current tier.
                if (Utils.getAccountStatus() == AccountStatus.REGULAR) {
                    holder.regularPrice.setTypeface(boldTf);
                } else {
                    holder.regularPrice.setTypeface(regularTf);
                }
                holder.regularPrice.setBackgroundColor(colorRegular);

                holder.goldPrice = rootView.findViewById(R.id.rates_detail_item_gold);
                if (Utils.getAccountStatus() == AccountStatus.GOLD) {
                    holder.goldPrice.setTypeface(boldTf);
                } else {
                    holder.goldPrice.setTypeface(regularTf);
                }
                holder.goldPrice.setBackgroundColor(colorGold);

                rootView.setTag(holder);
            }

        } else {
            rootView = view;
            if (type == ITEM_VIEW_TYPE_RATE) {
                holder = (ViewHolder) rootView.getTag();
            }
        }


        // Index must be within data.size(); data.get throws otherwise.
        final CallRatesDetailsItem item = data.get(position);

        if (type == ITEM_VIEW_TYPE_RATE) {
            holder.destination.setText(item.getDestination());
            holder.regularPrice.setText(item.getRegularPrice());
            holder.goldPrice.setText(item.getGoldPrice());
        } else if (type == ITEM_VIEW_TYPE_COUNTRY) {
            // Header views are found on each bind because header rows have no ViewHolder.
            final TextView countryName = rootView.findViewById(R.id.header_item_name);
            countryName.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
            countryName.setText(item.getCountryName());

            // The header's two colour strips match the price columns below them.
            rootView.findViewById(R.id.header_item_blue).setBackgroundColor(colorRegular);
            rootView.findViewById(R.id.header_item_gold).setBackgroundColor(colorGold);
        }

        return rootView;
    }
}
