/*
 * Shows offers in two-line rows: the notification text on top and the link below, with the link
 * line hidden when there is no link. The adapter is created empty and items are added later.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.snappii.values.SDealValue;

/**
 * The offers sent to the app: the offer's text and its link.
 */
public class NotificationsArrayAdapter extends ArrayAdapter<SDealValue> {

    public NotificationsArrayAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        TextView detail = (TextView) row.findViewById(android.R.id.text2);
        SDealValue deal = getItem(position);
        title.setText(deal.getNotificationText());
        detail.setText(deal.getNotificationURL());
        // Visibility is set both ways on every bind, because a recycled row may arrive with the
        // line hidden.
        detail.setVisibility(deal.getNotificationURL() == null || deal.getNotificationURL().isEmpty() ? View.GONE : View.VISIBLE);
        ThemedRows.style(row, position, title, detail);
        return row;
    }
}
