/*
 * Adapter for spinner items that shows plain text entries in the app typeface with black text.
 * getView styles the closed spinner row, and getDropDownView styles each drop-down row. Both share
 * applyStyle after the superclass inflates or reuses the row.
 */
package com.solrafen.snappii.ui.view.styled;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.snappii.utils.StylingUtils;

public class SSpinnerAdapter extends ArrayAdapter<CharSequence> {

    public SSpinnerAdapter(Context context, int layout,
            CharSequence[] items) {
        super(context, layout, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        return applyStyle(v);
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);

        // Drop-down rows get a white background so they match the black text that applyStyle sets.
        v.setBackgroundColor(Color.WHITE);


        return applyStyle(v);
    }

    private View applyStyle(View v) {
        // The layout given to the constructor must contain a TextView with id text1. Otherwise
        // textView is null and the next line throws.
        TextView textView = (TextView) v.findViewById(android.R.id.text1);

        textView.setTypeface(StylingUtils.getAppTypeFace());
        textView.setTextColor(Color.BLACK);

        return v;
    }

}
