/*
 * Shows country items in a RecyclerView, one row per country with a flag and "name (+code)", and
 * narrows the list by typed text through an Android Filter. The filter's performFiltering runs on
 * a worker thread: on first use it copies the full list into mOriginalData, then returns the items
 * that match the prefix. publishResults then runs on the UI thread, replaces mData and redraws.
 * mPrefixString is shared state, written by the filter and read by onBindViewHolder to highlight
 * the typed text. A row tap hands the item at that position in the current list to the listener.
 */
package com.zenvevo.AVTMobile.authentication;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.utils.Utils;

import java.util.ArrayList;

public class CountriesAdapter extends RecyclerView.Adapter<CountriesAdapter.ViewHolder> implements Filterable {
    /**
     * Holds the list on screen: it starts as the constructor's list and is replaced by each filter
     * result, so positions always index the shown, possibly filtered, list.
     */
    private ArrayList<CountryItem> mData;
    private final CountryItem.OnCountryItemClickListener mListener;

    /**
     * The holder registers itself as the click listener of the whole row view, not only the text.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        final ImageView flag;
        final TextView name;
        ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            flag = view.findViewById(R.id.select_country_flag);
            name = view.findViewById(R.id.select_country_cname);
            name.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() is NO_POSITION while a filter result is being laid out, and the
            // tap is then ignored; the position indexes the current, possibly filtered, mData.
            if (mListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                mListener.onCountryItemClick(mData.get(getAdapterPosition()));
            }
        }
    }
    public CountriesAdapter(ArrayList<CountryItem> data, CountryItem.OnCountryItemClickListener listener) {
        // The caller's list is kept as is, not copied, until the first filtering pass takes its
        // own copy.
        mData = data;
        mListener = listener;
    }

    @Override
    public @NonNull ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_country_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CountryItem countryItem = mData.get(position);
        // For example, name "France" with area code "33" is shown as "France (+33)".
        String country_name = String.format("%s (+%s)", countryItem.getName(), countryItem.getAreaCode());
        holder.flag.setImageResource(countryItem.getFlagResId());

        // With no filter text, or an empty one, the plain string is shown. Otherwise the current
        // prefix and the display string go to Utils.highlight.
        if (mPrefixString == null || mPrefixString.length() == 0) {
            holder.name.setText(country_name);
        } else {
            holder.name.setText(Utils.highlight(mPrefixString, country_name));
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public Filter getFilter() {
        // Created on first request; later calls return the same Filter instance.
        if (mFilter == null) {
            mFilter = new CountriesFilter();
        }

        return mFilter;
    }

    private class CountriesFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // The prefix is lower-cased so it can be compared with lower-cased names. A null
            // prefix leaves the previous mPrefixString in place.
            if (prefix != null) {
                mPrefixString = prefix.toString().toLowerCase();
            }

            FilterResults results = new FilterResults();

            // The first pass snapshots the full list. Later passes filter from this snapshot
            // rather than mData, which by then holds the last result; without it, deleting typed
            // text could not bring dropped items back.
            if (mOriginalData == null) {
                synchronized (mLock) {
                    mOriginalData = new ArrayList<>(mData);
                }
            }

            // Empty text returns a copy of the whole snapshot.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<CountryItem> list;
                synchronized (mLock) {
                    list = new ArrayList<>(mOriginalData);
                }
                results.values = list;
                results.count = list.size();
            } else {
                ArrayList<CountryItem> values;
                synchronized (mLock) {
                    values = new ArrayList<>(mOriginalData);
                }

                int count = values.size();

                ArrayList<CountryItem> newValues = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    CountryItem countryItem = values.get(i);

                    String valueText = countryItem.getName();
                    valueText = valueText.toLowerCase();

                    // Every "+" is removed. If only digits remain, the area code is tested instead
                    // of the name; for example "+4" becomes "4" and keeps items with codes such as
                    // "44" or "49".
                    if(mPrefixString.startsWith("+")) {
                        mPrefixString = mPrefixString.replace("+", "");
                    }
                    if(mPrefixString.matches("\\d+")) {
                        valueText = countryItem.getAreaCode();
                    }
                    // First match against the whole, non-splitted value
                    if (valueText.startsWith(mPrefixString)) {
                        newValues.add(countryItem);
                    } else {
                        // Each word is tested on its own, so "king" keeps "united kingdom" through
                        // the word "kingdom". An area code has no spaces, so for it the split
                        // gives back the whole value.
                        final String[] words = valueText.split(" ");
                        for (String word : words) {
                            if (word.startsWith(mPrefixString)) {
                                newValues.add(countryItem);
                                // Stops after the first matching word so an item is added only
                                // once.
                                break;
                            }
                        }

                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. The new list replaces mData, so clicks from now on index the
            // filtered list.
            mData = (ArrayList<CountryItem>) results.values;
            notifyDataSetChanged();
        }
    }

    private CountriesFilter mFilter;
    /**
     * Guards the copies taken from mOriginalData.
     */
    private final Object mLock = new Object();
    /**
     * Null until the first filtering pass; after that it is the full list that every search starts
     * from.
     */
    private ArrayList<CountryItem> mOriginalData;
    /**
     * Written on the filter's worker thread and read while binding rows, for highlighting.
     */
    private String mPrefixString;
}
