/*
 * Fills the problem-category list rows from a list of strings, restyling each row's label as it is
 * bound.
 */
package com.zenvevo.AVTMobile.account.support;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;

import java.util.List;

/**
 * Rows of the problem-category dialog: each category label in the row's text view, in the app's
 * regular typeface.
 */
class ProblemCathegoryAdapter extends ArrayAdapter<String> {

    /**
     * Kept because ArrayAdapter does not expose the text view id it was given, and getView needs
     * it to find the label.
     */
    private final int textViewResourceId;

    public ProblemCathegoryAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        this.textViewResourceId = textViewResourceId;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The superclass inflates or reuses the row and writes the item's text into that text
        // view; the typeface is then set again on every bind.
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(textViewResourceId)).setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        return view;
    }
}
