/*
 * Plain vertical list: inflateSubView creates a vertical sub view and adds it to the parent. It
 * fills the parent, unless needAdjustHeight() is true; then the height wraps the rows, so the list
 * takes only as much height as its content.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solrafen.snappii.values.SValue;

public class SAdvancedListView<SVALUE extends SValue> extends SBaseListView<SVALUE> {

    /**
     * Set in inflateSubView; getSubView returns null before that.
     */
    private SVerticalListSubView subView;

    public SAdvancedListView(Context context) {
        super(context);
    }

    @Override
    protected void inflateSubView(LayoutInflater inflater, final ViewGroup parentView) {
        subView = new SVerticalListSubView(getContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Only the height changes; the width stays MATCH_PARENT.
        if (needAdjustHeight()) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        parentView.addView(subView, params);
    }

    @Override
    protected IAdvancedListSubView getSubView() {
        return subView;
    }

}
