/*
 * Binds AdvancedSearchCondition items to TextView rows for a spinner, showing each condition's
 * operator text in black with the app typeface. Both the closed view and the drop-down rows are
 * built by createViewFromResource, which inflates or reuses a row and fills its text, and are then
 * passed through applyStyle for the typeface. Drop-down rows also get a white background. The
 * drop-down layout starts out equal to the closed layout and is tracked separately once
 * setDropDownViewResource is called.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.utils.StylingUtils;

import timber.log.Timber;

public class AdvancedSearchSpinnerAdapter extends ArrayAdapter<AdvancedSearchCondition> {
    private int mResource;
    private int mDropDownResource;
    private LayoutInflater mInflater;

    public AdvancedSearchSpinnerAdapter(Context context, int resource, AdvancedSearchCondition[] objects) {
        super(context, resource, objects);
        init(context, resource);
    }

    private void init(Context context, int resource) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both layouts start as the same resource, and setDropDownViewResource later replaces only
        // the drop-down one.
        mResource = mDropDownResource = resource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = createViewFromResource(position, convertView, parent, mResource);
        return applyStyle(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = createViewFromResource(position, convertView, parent, mDropDownResource);
        view.setBackgroundColor(Color.WHITE);
        return applyStyle(view);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent,
                                       int resource) {
        View view;
        TextView text;

        // A recycled convertView is reused as is, so its text and color are set again on every
        // bind.
        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        // The row's root view itself must be a TextView, so a layout that wraps the TextView in a
        // container fails this cast and raises IllegalStateException.
        try {
            text = (TextView) view;
        } catch (ClassCastException e) {
            Timber.e("You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        AdvancedSearchCondition item = getItem(position);
        text.setText(item.getOperatorUI());
        text.setTextColor(Color.BLACK);

        return view;
    }

    /**
     * <p>Sets the layout resource to create the drop down views.</p>
     *
     * @param resource the layout resource defining the drop down views
     * @see #getDropDownView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        // Kept locally because createViewFromResource inflates from mDropDownResource rather than
        // the superclass's own copy.
        this.mDropDownResource = resource;
    }

    private View applyStyle(View view){
        // The row must carry the android.R.id.text1 id, since the typeface is applied to the view
        // found by that id.
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setTypeface(StylingUtils.getAppTypeFace());
        return view;
    }
}
