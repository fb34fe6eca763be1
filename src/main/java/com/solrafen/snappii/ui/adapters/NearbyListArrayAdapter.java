/*
 * Shows businesses in two-line system rows: the name on top and, below it, the first address if
 * there is one, or else the web address. ThemedRows colours each row.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.Business;

import java.util.List;

/**
 * Businesses found near the user or by a search: the name, and the address or the web site.
 */
public class NearbyListArrayAdapter extends ArrayAdapter<Business> {

    public NearbyListArrayAdapter(Context context, List<Business> businesses) {
        super(context, android.R.layout.simple_list_item_2, businesses);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list offers one; a new two-line row is inflated only
        // otherwise.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        TextView detail = (TextView) row.findViewById(android.R.id.text2);
        Business business = getItem(position);
        title.setText(business.getName());
        // A null or empty address list falls back to the URL; a null URL leaves the second line
        // empty.
        if (business.getAddresses() != null && !business.getAddresses().isEmpty()) {
            detail.setText(business.getAddresses().get(0).toString());
        } else {
            detail.setText(business.getUrl());
        }
        ThemedRows.style(row, position, title, detail);
        return row;
    }
}
