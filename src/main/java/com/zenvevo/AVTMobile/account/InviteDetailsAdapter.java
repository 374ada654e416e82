/*
 * Turns a list of InviteDetails into rows of the invite_details_item layout. Each getView call
 * inflates a row and sets the regular Roboto typeface on its description text. It then passes that
 * TextView to the item's initItem, which fills it in.
 */
package com.zenvevo.AVTMobile.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;

import java.util.List;

public class InviteDetailsAdapter extends ArrayAdapter<InviteDetails> {

    private final LayoutInflater mInflater;

    public InviteDetailsAdapter(Context context, @NonNull List<InviteDetails> objects) {
        super(context, R.layout.invite_details_item, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public View getView (int position, View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused.
        View view = mInflater.inflate(R.layout.invite_details_item, parent, false);

        TextView text = view.findViewById(R.id.invite_details_desc);
        text.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));

        InviteDetails inviteType = getItem(position);
        // A null entry in the list leaves the row with whatever text the layout defines.
        if(inviteType!=null){
            inviteType.initItem(text);
        }

        return view;
    }

}
