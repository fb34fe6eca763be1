/*
 * Shows a list of sort options as rows, each with a checkbox that includes or excludes a field and
 * a toggle that picks ascending or descending order. Every row edit and every drag-and-drop move
 * changes the same list object the caller passed in, so the caller reads the user's choices back
 * through getSortOptionList. Field names come from the data source by field id and are localized
 * by the advanced control.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.ui.view.draganddrop.DropListener;
import com.solrafen.snappii.ui.view.draganddrop.RemoveListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;

import timber.log.Timber;

public class SortItemArrayAdapter extends ArrayAdapter<SortOption> implements DropListener, RemoveListener {
    private Context context = null;
    /**
     * The same reference is handed to the ArrayAdapter superclass, so the superclass, getView and
     * onDrop all see one list.
     */
    private ArrayList<SortOption> sortOptionList = null;
    private DataSource dataSource = null;
    private Config config = null;
    private AdvancedControl advancedControl;


    public SortItemArrayAdapter(Context context, DataSource dataSource,
                                ArrayList<SortOption> sortOptionList, AdvancedControl advancedControl) {
        super(context, R.layout.sort_item_layout, sortOptionList);
        this.context = context;
        this.dataSource = dataSource;
        this.advancedControl = advancedControl;
        this.config = SnappiiApplication.getConfig();
        this.sortOptionList = sortOptionList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        try {
            Typeface typeface = StylingUtils.getAppTypeFace();
            final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is ignored, so each row gets
            // fresh listeners and never keeps one from a recycled row.
            view = inflater.inflate(R.layout.sort_item_layout, parent, false);

            SortOption sortOption = this.sortOptionList.get(position);
            final CheckBox fieldCheckBox = (CheckBox) view.findViewById(R.id.sort_item_field);
            fieldCheckBox.setTypeface(typeface);
            // The row position is kept as a tag, and both listeners parse it back with
            // Integer.parseInt.
            fieldCheckBox.setTag(position);

            String localizedFieldName = advancedControl.getLocalizedFieldName(this.dataSource.getFieldById(sortOption.getFieldId()));
            fieldCheckBox.setText(localizedFieldName);
            // The size is in raw pixels, initial text size times scale; for example 16 times 1.5
            // gives 24 px.
            fieldCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (this.config.getInitTextSize() * this.config.getScale()));
            fieldCheckBox.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
            fieldCheckBox.setChecked(sortOption.isChecked());
            // An unchecked field is drawn dimmed, and the order toggle below copies the checkbox's
            // alpha.
            fieldCheckBox.setAlpha(fieldCheckBox.isChecked() ? 1.0f : 0.27450982f);

             final ToggleButton sortTypeBtn = (ToggleButton) view.findViewById(R.id.sort_item_order);
            sortTypeBtn.setTypeface(typeface);
            sortTypeBtn.setTag(position);

            sortTypeBtn.setTextOn(Utils.getLocalString("sortByAsc", "ASC"));
            sortTypeBtn.setTextOff(Utils.getLocalString("sortByDesc", "DESC"));
            // Any sort type other than "ASC" shows the toggle in its off (DESC) state.
            sortTypeBtn.setChecked(sortOption.getSortType().equals("ASC"));
            sortTypeBtn.setAlpha(fieldCheckBox.isChecked() ? 1.0f : 0.27450982f);

            // Listeners are attached only after the initial setChecked calls, so filling in the
            // row does not write back into the options.
            sortTypeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int position = Integer.parseInt(buttonView.getTag().toString());
                    // Picking an order also checks the field, and that fires the checkbox
                    // listener, which marks the option checked and restores full alpha on both
                    // controls.
                    fieldCheckBox.setChecked(true);
                    sortOptionList.get(position).setSortType(isChecked ? "ASC" : "DESC");
                }
            });

            fieldCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int position = Integer.parseInt(buttonView.getTag().toString());
                    sortOptionList.get(position).setChecked(isChecked);
                    fieldCheckBox.setAlpha(isChecked ? 1.0f : 0.27450982f);
                    sortTypeBtn.setAlpha(isChecked ? 1.0f : 0.27450982f);
                }
            });

        } catch (Exception ex) {
            // Any failure while building the row is only logged, and the returned view may be null
            // or only partly set up.
            Timber.e(ex, "On SortItemArrayAdapter(GetView):");
        }
        return view;
    }

    /**
     * Returns the live list with the current checked flags, sort types and drag order.
     */
    public ArrayList<SortOption> getSortOptionList() {
        return sortOptionList;
    }

    @Override
    public void onDrop(int from, int to) {
        // Removes the item and then inserts it at the target index of the shortened list; with
        // [A,B,C], moving from 0 to 2 gives [B,C] and then [B,C,A].
        SortOption item = sortOptionList.get(from);
        sortOptionList.remove(from);
        sortOptionList.add(to, item);
    }

}
