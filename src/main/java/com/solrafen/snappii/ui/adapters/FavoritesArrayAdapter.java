/*
 * Shows saved favorite businesses in a list and lets the user delete them. Each row shows the
 * business name and either its first address or, when it has none, its URL, on alternating theme
 * background colors. The remove icon is visible only in deleting mode; setDeletingMode does not
 * notify the list itself. Removing an entry rewrites the whole "favorites" preference store from
 * the remaining list, so the stored order matches the adapter's list.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.List;

public class FavoritesArrayAdapter extends ArrayAdapter<Business> {

    private final Context context;
    /**
     * This is the same list handed to ArrayAdapter, so removing from it in the click handler also
     * changes what the adapter shows.
     */
    private final List<Business> values;
    private boolean deletingMode = false;
    private Config config;

    public FavoritesArrayAdapter(Context context, List<Business> values) {
        super(context, R.layout.favorites_row_layout, values);
        this.context = context;
        this.values = values;
        config = SnappiiApplication.getConfig();
    }

    static class ViewHolder {
        TextView txtTitle;
        TextView txtAddress;
        ImageView imgRemove;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppTheme appTheme = SnappiiApplication.getAppTheme();

        ViewHolder holder;
        // Theme text colors are applied only when a row is inflated. Recycled rows reuse the
        // holder stored in the view tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.favorites_row_layout, parent, false);
            holder = new ViewHolder();
            holder.txtTitle = (TextView) convertView.findViewById(R.id.favorites_item_title);
            holder.txtTitle.setTextColor(appTheme.getListHeaderColor());
            holder.txtAddress = (TextView) convertView.findViewById(R.id.favorites_item_address);
            holder.txtAddress.setTextColor(appTheme.getListTextColor());
            holder.imgRemove = (ImageView) convertView.findViewById(R.id.img_remove);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Even rows use the list background and odd rows the alternate one. The background is set
        // on every bind because a recycled row may come from the other parity.
        if (position % 2 == 0) {
            ViewUtils.setBackgroundDrawable(convertView, new ColorDrawable(appTheme.getListBackgroundColor()));
        } else {
            ViewUtils.setBackgroundDrawable(convertView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
        }

        Business item = values.get(position);
        holder.txtTitle.setText(item.getName());
        if (item.getAddresses() != null && item.getAddresses().size() > 0) {
            Address address = item.getAddresses().get(0);
            String addressStr = address.toString();
            holder.txtAddress.setText(addressStr);
        } else {
            holder.txtAddress.setText(item.getUrl());
        }

        // The row position is stored on the icon so that the click handler knows which entry to
        // remove.
        holder.imgRemove.setTag(position);
        if (deletingMode) {
            holder.imgRemove.setVisibility(View.VISIBLE);
        } else {
            holder.imgRemove.setVisibility(View.GONE);
        }
        holder.imgRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Entries are stored as keys biz0 to bizN-1 plus a bizcount total. All old keys
                // are removed first, then the remaining items are written back from index 0. For
                // example, removing item 1 of 3 leaves biz0 and biz1 holding the former items 0
                // and 2, drops biz2, and sets bizcount to 2.
                int index = Integer.parseInt(view.getTag().toString());
                SharedPreferences sharedPreferences = PreferenceManager.getSharedPreferences("favorites");
                SharedPreferences.Editor editor = sharedPreferences.edit();

                int count = values.size();
                for (int i = 0; i < count; i++) {
                    editor.remove("biz" + i);
                }
                values.remove(index);
                count = values.size();
                editor.putInt("bizcount", count);
                for (int j = 0; j < count; j++) {
                    editor.putString("biz" + j, values.get(j).getJson());
                }
                editor.apply();

                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public void setDeletingMode(boolean deletingMode) {
        this.deletingMode = deletingMode;
    }

    public boolean isDeletingMode() {
        return deletingMode;
    }

}
