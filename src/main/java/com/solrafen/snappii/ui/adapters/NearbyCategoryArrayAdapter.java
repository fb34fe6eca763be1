/*
 * Shows each category in a one-line system list row, titled with the category's name and coloured
 * by ThemedRows.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.Category;

import java.util.List;

/**
 * The categories of places near the user, one row each.
 */
public class NearbyCategoryArrayAdapter extends ArrayAdapter<Category> {

    public NearbyCategoryArrayAdapter(Context context, List<Category> categories) {
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1, categories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row and fills text1 with the item's toString;
        // the name then replaces that text.
        View row = super.getView(position, convertView, parent);
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        title.setText(getItem(position).getName());
        ThemedRows.style(row, position, title, null);
        return row;
    }
}
