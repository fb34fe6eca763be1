/*
 * Builds ListView rows for reviews on the same item layout as responses. getView reuses a recycled
 * convertView when one is given and inflates a new row otherwise. Each row gets a background that
 * alternates by position, the reviewer's name in the header colour, a star rating parsed from the
 * review's rating string, and the review text. The date string is parsed as a UTC time in an
 * English month/day/year 12-hour pattern and then shown through DateTimeUtils as a local date and
 * time.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.network.transferobjects.Review;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ReviewArrayAdapter extends ArrayAdapter<Review> {
    private final Context context;
    private final List<Review> values;

    public ReviewArrayAdapter(Context context, List<Review> values) {
        super(context, R.layout.response_item_layout, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppTheme appTheme = SnappiiApplication.getAppTheme();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A reused row still holds the values of whatever item it showed before, which is why
        // every view below is set again on each call.
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.response_item_layout, parent, false);
        }
        // The colour is reapplied even on reused rows, because a recycled row may come from a
        // position of the other parity.
        if(position%2==0) {
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
        }
        else{
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
        }

        TextView txtUser = (TextView) rowView.findViewById(R.id.txt_response_item_user);
        txtUser.setText(values.get(position).getUser().getName());
        txtUser.setTextColor(appTheme.getListHeaderColor());

        RatingBar ratingBar = (RatingBar) rowView.findViewById(R.id.response_item_rating);
        // The rating string must hold a number such as "4" or "3.5"; Float.parseFloat throws on
        // anything else, and nothing here catches that exception.
        ratingBar.setRating(Float.parseFloat(values.get(position).getRating()));

        TextView text = (TextView) rowView.findViewById(R.id.txt_response_item_text);
        text.setText(values.get(position).getText());
        text.setTextColor(appTheme.getListTextColor());

        try {
            // Single-letter fields accept one- or two-digit values, and Locale.ENGLISH lets the
            // AM/PM marker parse whatever the device language is.
            SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:m:s a", Locale.ENGLISH);
            // Parsing in UTC fixes the exact instant, so the local conversion below shifts it to
            // the device's zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = sdf.parse(values.get(position).getDate());

            // The date view is looked up only after a successful parse, so a parse failure never
            // touches it.
            TextView txtDate = (TextView) rowView.findViewById(R.id.txt_response_item_date);
            txtDate.setText(DateTimeUtils.convertDateToLocalString(date, "datetime"));
            txtDate.setTextColor(appTheme.getListTextColor());
        } catch (Exception e) {
            // an unparsable date leaves the date field as it is
        }

        return rowView;
    }
}
