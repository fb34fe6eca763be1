/*
 * Builds the grid form of the list view: when the base class asks for content it reads the column
 * count from the gallery control, creates a grid-backed sub view with it and adds that view to the
 * parent at full size, and getSubView hands the same instance back.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solrafen.snappii.config.controls.AdvancedGalleryControl;

public final class SAdvancedGalleryGrid extends SBaseListView {

    /**
     * Stays null until inflateSubView runs, so getSubView returns null before then.
     */
    private SGalleryGridSubView subView;

    public SAdvancedGalleryGrid(Context context) {
        super(context);
    }

    @Override
    protected void inflateSubView(LayoutInflater inflater, final ViewGroup parentView) {
        // The cast requires the control to be an AdvancedGalleryControl; any other control type
        // throws ClassCastException here.
        AdvancedGalleryControl cv = (AdvancedGalleryControl) getAdvancedControl();
        subView = new SGalleryGridSubView(getContext(), cv.getColumnsCount());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        parentView.addView(subView, params);
    }

    @Override
    protected IAdvancedListSubView getSubView() {
        return subView;
    }

}
