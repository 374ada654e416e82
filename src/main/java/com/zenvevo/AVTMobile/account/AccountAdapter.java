/*
 * Binds each account menu entry to a list row: getView inflates the row layout, applies the
 * regular typeface to the label, lets the entry fill its own text and icon, and hands taps on the
 * row to that entry.
 */
package com.zenvevo.AVTMobile.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;

import java.util.List;

class AccountAdapter extends ArrayAdapter<AccountItem>{

    private final LayoutInflater mInflater;

    public AccountAdapter(Context context, List<AccountItem> objects) {
	super(context, R.layout.account_fr_list_row, objects);
	mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	// A new row is inflated on every call instead of reusing convertView, so each row gets its own
	// views and its own click listener.
	final View view = mInflater.inflate(R.layout.account_fr_list_row, parent, false);
	final ImageView icon = view.findViewById(R.id.acc_list_item_img);
	final TextView label = view.findViewById(R.id.acc_list_item_text);
	label.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));

	final AccountItem accountItem = getItem(position);
	accountItem.initAccountRow(label, icon);

	view.setOnClickListener(v -> accountItem.onItemClicked());
	return view;
    }
}
