/*
 * Shows a horizontal gallery strip above a detail area, both inside one vertical scroll view.
 * inflateSubView builds the split-screen strip, passes it through the pull-to-refresh wrapper from
 * the parent class, stacks the wrapper in a vertical layout and attaches the detail view beneath
 * it. When the strip snaps an item to its centre it calls itemSelected, which forwards in-range
 * positions to the presenter as a click. Activity results and saved state go to the detail view.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solrafen.snappii.config.controls.AdvancedGalleryControl;
import com.solrafen.snappii.ui.view.SBundle;

import java.io.Serializable;
import java.util.Collections;

import timber.log.Timber;

public final class SAdvancedGallerySplitScreen extends SAdvancedRefreshableGallery implements SGallerySplitScreenSubView.SelectItemListener {

    private SGallerySplitScreenSubView subView;

    public SAdvancedGallerySplitScreen(Context context) {
        super(context);
    }

    @Override
    protected void inflateSubView(LayoutInflater inflater, final ViewGroup parentView) {
        AdvancedGalleryControl cv = (AdvancedGalleryControl) getAdvancedControl();
        // The item width is set right after construction because the strip's init throws
        // IllegalStateException while the width is still negative.
        subView = new SGallerySplitScreenSubView(getContext(), cv.isShowDetailOnScroll(), this);
        subView.setItemWidth(cv.getCellViewWidth());

        SSubViewRefreshDecorator wrapper = getSubViewWrapper(subView);

        NestedScrollView scrollView = new NestedScrollView(parentView.getContext());
        // Blocking descendant focus means no child inside the scroll view can take focus, so a
        // child gaining focus never scrolls the view to reveal it.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        LinearLayout linearLayout = new LinearLayout(parentView.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams innerLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(wrapper, innerLayoutParams);

        // One params object serves both addView calls: full width, with the height wrapping the
        // content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        scrollView.addView(linearLayout, params);
        parentView.addView(scrollView, params);

        // The detail view is attached after the wrapper, so it appears below the strip in the
        // vertical layout.
        getDetailView().attach(linearLayout);
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // The detail view receives the result first; the return value still comes from the base
        // class.
        getDetailView().setActivityResults(Collections.singletonList(bundle));
        return super.onActivityResult(bundle);
    }

    @Override
    protected IAdvancedListSubView getSubView() {
        return subView;
    }

    @Override
    public void onItemRemoved(int index) {
        // When the adapter holds no items the detail view is hidden and its loading indicator
        // cleared before the base class handles the removal.
        if (getAdapter().getItemCount() <= 0) {
            getDetailView().hideView();
            getDetailView().hideLoading();
        }

        super.onItemRemoved(index);
    }

    @Override
    public Serializable getState() {
        return getDetailView().getState();
    }

    @Override
    public void loadState(Serializable state) {
        getDetailView().loadState(state);
    }

    @Override
    public void itemSelected(int position) {
        int itemCount = getAdapter().getItemCount();
        // The strip can report a position past the end, for example 5 when 5 items remain; that
        // case is logged instead of clicked.
        if (position < itemCount) {
            getPresenter().onItemClick(position);
        } else {
            Timber.e(String.format("Scroll error. Request to scroll %d of %d element", position, itemCount));
        }
    }
}
