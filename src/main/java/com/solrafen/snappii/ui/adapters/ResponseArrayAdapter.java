/*
 * Builds ListView rows for community responses. Each call to getView inflates a new row from the
 * response item layout and paints its background by whether the position is even or odd. It then
 * fills the user name, text and date views from the item at that position, using the current app
 * theme colours and the app typeface. The theme and typeface are read from shared application-wide
 * getters on every call, so a theme change shows up on rows built after it.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.List;

public class ResponseArrayAdapter extends ArrayAdapter<CommunityResponse> {
    private final Context context;
    private final List<CommunityResponse> values;
    private Config config;

    public ResponseArrayAdapter(Context context, List<CommunityResponse> values) {
        super(context, R.layout.response_item_layout, values);
        this.context = context;
        this.values = values;
        this.config = SnappiiApplication.getConfig();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.response_item_layout, parent, false);
        AppTheme appTheme = SnappiiApplication.getAppTheme();
        // Even positions get the list background and odd ones the alternate colour, so rows 0 and
        // 2 share a colour and row 1 differs, which gives striped rows.
        if(position%2==0) {
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
        }
        else{
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
        }

        // values is the same list passed to the ArrayAdapter superclass, so position indexes the
        // data the adapter reports; the item's user must be non-null or getName throws.
        CommunityResponse item = values.get(position);

        // The typeface is read once per row and applied to all three text views.
        Typeface appTypeFace = StylingUtils.getAppTypeFace();

        // The user name takes the header colour so it stands apart from the text and date below
        // it, which share the list text colour.
        TextView textView = (TextView) rowView.findViewById(R.id.txt_response_item_user);

        textView.setText(item.getUser().getName());
        textView.setTextColor(appTheme.getListHeaderColor());
        textView.setTypeface(appTypeFace);

        textView = (TextView) rowView.findViewById(R.id.txt_response_item_text);
        textView.setText(item.getText());
        textView.setTextColor(appTheme.getListTextColor());
        textView.setTypeface(appTypeFace);

        textView = (TextView) rowView.findViewById(R.id.txt_response_item_date);
        // The date string is shown as received, with no parsing or time-zone conversion.
        textView.setText(item.getDate());
        textView.setTextColor(appTheme.getListTextColor());
        textView.setTypeface(appTypeFace);

        return rowView;
    }
}
