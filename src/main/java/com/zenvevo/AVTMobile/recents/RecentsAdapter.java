/*
 * Binds rows of a recents cursor to contact_item views. newView inflates the layout and caches its
 * child views in a ViewHolder stored as the view's tag. bindView reads the row id and contact id
 * by fixed column index, paints the selection state kept by the calls fragment, and shows a cached
 * name or else the raw phone. It then hands the row id and holder to the item loader for the
 * remaining fields. changeCursor records every row id before swapping the cursor, so getAllItemIds
 * matches the current data.
 */
package com.zenvevo.AVTMobile.recents;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CallsFragment;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.recents.recentItem.RecentItem;
import com.zenvevo.AVTMobile.recents.recentItem.RecentItemLoader;

import java.util.ArrayList;

public class RecentsAdapter extends CursorAdapter implements RecentsCursorColumnIndexes {

    private final LayoutInflater mInflator;
    private final RecentItemLoader mItemLoader;
    /**
     * Row ids of the current cursor in cursor order, rebuilt on each changeCursor; getAllItemIds
     * returns this same list object, not a copy.
     */
    private final ArrayList<String> mItemIds;
    private final CallsFragment callsFragment;

    public RecentsAdapter(Context context, CallsFragment fragment, Cursor cursor, int flags, RecentItemLoader itemLoader) {
        super(context, cursor, flags);
        mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemLoader = itemLoader;
        callsFragment = fragment;
        mItemIds = new ArrayList<>();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The tag set in newView; the cast relies on every bound view having been created there.
        final ViewHolder holder = (ViewHolder) view.getTag();
        if (cursor != null && !cursor.isClosed()) {
            final String rowId = cursor.getString(INDEX_COLUMN_ID);
            final String contactId = cursor.getString(INDEX_COLUMN_CONTACT_ID);
            // Selection is looked up by row id, and both branches set the background and check
            // mark, so a recycled view never keeps the previous row's selection look.
            boolean isSelected = callsFragment.isSelected(rowId);
            if(isSelected) {
                view.setBackgroundResource(R.color.default_bg_pr);
                holder.photoSelected.setVisibility(View.VISIBLE);

            }else{
                view.setBackgroundResource(R.drawable.list_item_bg);
                holder.photoSelected.setVisibility(View.GONE);

            }
            // The name cache is keyed by contact id; on a miss, such as a number with no contact,
            // the phone column is shown instead.
            String name = RecentsNameCache.getInstance().getNameFromMemCache(contactId);
            if (name == null) {
                name = cursor.getString(RecentsCursorColumnIndexes.INDEX_COLUMN_PHONE);
            }
            holder.name.setText(name);
            holder.priceLayout.setVisibility(View.VISIBLE);
            holder.countryName.setVisibility(View.VISIBLE);
            holder.flag.setVisibility(View.VISIBLE);

            // The loader receives the holder rather than the view, keyed by the row id read above.
            mItemLoader.loadRecentItemData(rowId, holder);
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Cleared first so a null or empty cursor leaves an empty list. The scan leaves the cursor
        // past its last row; CursorAdapter moves to the needed position before each bind.
        mItemIds.clear();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                mItemIds.add(cursor.getString(INDEX_COLUMN_ID));
            }
            while (cursor.moveToNext());
        }
        // Called after the id list is rebuilt, so the list is already in step when the adapter
        // notifies its observers.
        super.changeCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list view attaches the returned row itself.
        View itemView = mInflator.inflate(R.layout.contact_item, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.photo = itemView.findViewById(R.id.contacts_item_photo);
        holder.photoSelected = itemView.findViewById(R.id.contacts_item_photo_selected);
        holder.flag = itemView.findViewById(R.id.contacts_item_flag);
        holder.name = itemView.findViewById(R.id.contacts_item_name);
        // Typefaces are set once per created view, not on every bind.
        holder.name.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        holder.price = itemView.findViewById(R.id.contacts_item_price);
        holder.price.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        holder.priceLayout = itemView.findViewById(R.id.contacts_item_price_layout);
        holder.countryName = itemView.findViewById(R.id.contacts_item_country);
        holder.countryName.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        holder.priceSuffix = itemView.findViewById(R.id.contacts_item_price_suffix);
        // Fixed suffix text is set once here; initHolder only toggles its visibility.
        holder.priceSuffix.setText("\u00a2/m");
        holder.priceSuffix.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        itemView.setTag(holder);
        return itemView;
    }

    public ArrayList<String> getAllItemIds() {
        return mItemIds;
    }

    /**
     * Caches one row's child views. photo through priceLayout are public, while name and
     * photoSelected are package-private.
     */
    public static class ViewHolder {
        TextView name;
        View photoSelected;

        /**
         * Synchronized because the loader may call this from another thread than the one binding
         * the view. An item without a price resets the price and hides the suffix of a recycled row.
         */
        public synchronized void initHolder(RecentItem item) {
            name.setText(item.getName());
            countryName.setText(item.getCountryAndTime());
            flag.setImageDrawable(item.getFlag());
            photo.setImageBitmap(item.getImageBitmap());
            if (item.getPrice() != null && item.getPrice().length() > 0) {
                price.setText(item.getPrice());
                priceSuffix.setVisibility(View.VISIBLE);
            } else {
                price.setText(RecentItem.PRICE_DEFAULT);
                priceSuffix.setVisibility(View.GONE);
            }
        }

        public ImageView photo;
        public ImageView flag;
        public TextView price;
        public TextView countryName;
        public TextView priceSuffix;
        public View priceLayout;

    }
}
