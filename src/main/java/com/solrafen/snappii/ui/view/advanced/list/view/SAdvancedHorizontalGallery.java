/*
 * Horizontal gallery with pull-to-refresh: inflateSubView creates a horizontal strip, places it in
 * the refresh wrapper from the base class and adds the wrapper to the parent.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SAdvancedHorizontalGallery extends SAdvancedRefreshableGallery {

    private SGalleryHorizontalSubView subView;

    public SAdvancedHorizontalGallery(Context context) {
        super(context);
    }

    @Override
    protected void inflateSubView(LayoutInflater inflater, final ViewGroup parentView) {
        subView = new SGalleryHorizontalSubView(getContext());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with the height fitting the
        // strip.
        parentView.addView(getSubViewWrapper(subView), new FrameLayout.LayoutParams(-1, -2));
    }

    @Override
    protected IAdvancedListSubView getSubView() {
        return subView;
    }

}
