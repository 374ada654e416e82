/*
 * Cursor adapter for the contact list that also acts as an alphabetical section indexer. Each row
 * takes the contact id from column 0 and the name from column 1. The name is highlighted when a
 * search prefix is set, and ContactItemLoader fills photo, flag, country and price into the row's
 * ViewHolder. An AlphabetIndexer over column 1 uses the alphabet from ContactQueryHelper. After
 * setAlphabetUpdated, the next changeCursor or swapCursor rebuilds the indexer with the current
 * alphabet; otherwise the existing indexer is just pointed at the new cursor.
 */
package com.zenvevo.AVTMobile.contacts;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.contacts.contactItem.ContactItem;
import com.zenvevo.AVTMobile.contacts.contactItem.ContactItemLoader;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.Utils;

public class ContactsAdapterSticky extends CursorAdapter implements SectionIndexer, Filterable {

    public static class ViewHolder {
        public ImageView photo;
        public ImageView flag;
        TextView name;
        public TextView price;
        public TextView countryName, priceSuffix;
        public View priceLayout;

        /**
         * Price and "¢/m" suffix are set only when the item has a non-empty price; otherwise those
         * views keep their current text and visibility.
         */
        public synchronized void initHolder(ContactItem item) {
            countryName.setText(item.getCountry().toUpperCase());
            flag.setImageDrawable(item.getFlag());
            photo.setImageBitmap(item.getImageBitmap());
            if (item.getPrice().length() > 0) {
                price.setText(item.getPrice());
                priceSuffix.setText("\u00A2" + "/m");
                priceSuffix.setVisibility(View.VISIBLE);
            }
        }
    }

    static class HeaderViewHolder {
        TextView headerTextView;
    }

    private static final String CLASS_NAME = "ContactsAdapterSticky";

    /**
     * Prefix used to highlight matching names; null or empty shows names plainly.
     */
    private String mPrefixString;

    private final LayoutInflater mInflator;
    private final ContactQueryHelper mContactQueryHelper;
    private final ContactItemLoader mContactItemLoader;
    private boolean alphabetUpdated = false;
    private AlphabetIndexer indexer;

    public ContactsAdapterSticky(Context context, Cursor c, int flags,
                                 ContactQueryHelper contactQueryHelper, ContactItemLoader contactItemLoader) {
        super(context, c, flags);
        mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mContactQueryHelper = contactQueryHelper;
        mContactItemLoader = contactItemLoader;

        // Indexes column 1, the name, against the alphabet string, whose first section is '#'.
        indexer = new AlphabetIndexer(c, 1, contactQueryHelper.getAlphabet());
    }

    public void setSearchString(String searchString) {
        mPrefixString = searchString;
    }

    /**
     * The flag is consumed by the next prepareIndexer call, then reset.
     */
    public void setAlphabetUpdated() {
        alphabetUpdated = true;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);

        // Called after super.changeCursor so the indexer follows the new cursor, not the replaced
        // one.
        prepareIndexer(cursor);
        this.notifyDataSetChanged();
    }

    private void prepareIndexer(Cursor cursor) {
        if (alphabetUpdated) {
            indexer = new AlphabetIndexer(cursor, 1, mContactQueryHelper.getAlphabet());
            alphabetUpdated = false;
        } else {
            indexer.setCursor(cursor);
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        Cursor result = super.swapCursor(cursor);
        // As in changeCursor, a changed alphabet rebuilds the indexer.
        prepareIndexer(cursor);
        return result;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The holder was attached as the view's tag in newView.
        ViewHolder holder = (ViewHolder) view.getTag();

        // A closed or null cursor leaves the recycled view showing its previous contact.
        if (cursor != null && !cursor.isClosed()) {
            String id = cursor.getString(0);
            String name = cursor.getString(1);

            if (mPrefixString != null && mPrefixString.length() != 0) {
                holder.name.setText(Utils.highlight(mPrefixString, name));
            } else {
                holder.name.setText(name);
            }

            mContactItemLoader.loadContactItemData(id, holder);
            // The price text is read right after the load request. A case-insensitive match with
            // ContactItem.PRICE_DEFAULT hides the price, country and flag, and any other value
            // shows them.
            if (!holder.price.getText().toString().equalsIgnoreCase(ContactItem.PRICE_DEFAULT)) {
                holder.priceLayout.setVisibility(View.VISIBLE);
                holder.countryName.setVisibility(View.VISIBLE);
                holder.flag.setVisibility(View.VISIBLE);
            } else {
                holder.priceLayout.setVisibility(View.GONE);
                holder.countryName.setVisibility(View.GONE);
                holder.flag.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View justCreatedView = mInflator.inflate(R.layout.contact_item, parent,
                false);

        ViewHolder holder = new ViewHolder();
        holder.photo = justCreatedView
                .findViewById(R.id.contacts_item_photo);
        holder.flag = justCreatedView
                .findViewById(R.id.contacts_item_flag);
        holder.name = justCreatedView
                .findViewById(R.id.contacts_item_name);
        holder.name.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        holder.price = justCreatedView
                .findViewById(R.id.contacts_item_price);
        holder.price.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        holder.priceLayout = justCreatedView
                .findViewById(R.id.contacts_item_price_layout);
        holder.countryName = justCreatedView
                .findViewById(R.id.contacts_item_country);
        holder.countryName.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        holder.priceSuffix = justCreatedView
                .findViewById(R.id.contacts_item_price_suffix);
        holder.priceSuffix.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        justCreatedView.setTag(holder);
        return justCreatedView;
    }

    /**
     * Example: "anna" gives "A", while "3D" or an empty name gives "#".
     */
    private String getHeaderText(int position) {
        char headerChar = getHeaderChar(position);
        return String.valueOf(headerChar);
    }

    private char getHeaderChar(int position) {
        char resultChar;

        try {
            Cursor cur = (Cursor) getItem(position);
            String name = cur.getString(1);
            // An empty or null name throws here, and the catch falls back to '#'.
            char firstChar = name.subSequence(0, 1).charAt(0);
            resultChar = Character.isLetter(firstChar) ? Character
                    .toUpperCase(firstChar) : '#';
        } catch (Exception e) {
            resultChar = '#';
            trackException(e);
        }

        return resultChar;
    }

    @Override
    public int getPositionForSection(int section) {
        // Section numbers index the alphabet string, so section 0 is '#'.
        return indexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Falls back to section 0, '#', when the indexer throws, for instance on a closed cursor.
        int section = 0;
        try {
            section = indexer.getSectionForPosition(position);
        } catch (Exception e) {
            trackException(e);
        }
        return section;
    }

    @Override
    public Object[] getSections() {
        return indexer.getSections();
    }

    private static void trackException(Throwable throwable) {
        AvtGoogleAnalitics.trackException(throwable, CLASS_NAME);
    }
}
