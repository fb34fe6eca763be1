/*
 * Base for galleries with pull-to-refresh. One refresh wrapper, inflated in the constructor, holds
 * whatever sub view a subclass passes to getSubViewWrapper. When the swipe layout opens, further
 * swipes are disabled, the refresh is marked as swipe-driven and refresh() runs. showLoading then
 * hides the list's own progress bar. onDataLoaded closes the wrapper, and onClose re-enables
 * swiping and clears the flag. Swipes are denied unless the strip is scrolled back to its first
 * item.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.values.SValue;

public abstract class SAdvancedRefreshableGallery extends SBaseListView<SValue> implements SwipeLayout.SwipeDenier, SwipeLayout.SwipeListener {

    private SSubViewRefreshDecorator subViewWrapper;
    private boolean refreshingFromSwipe = false;

    public SAdvancedRefreshableGallery(Context context) {
        super(context);

        // Inflated without a parent; the subclass attaches the returned wrapper with its own
        // layout params.
        subViewWrapper = (SSubViewRefreshDecorator) LayoutInflater.from(context).inflate(R.layout.gallery_swipe_layout, null);
        subViewWrapper.addSwipeListener(this);
        subViewWrapper.addSwipeDenier(this);
    }

    /**
     * Returns the same wrapper on every call, after placing the given sub view in it at full size.
     */
    protected SSubViewRefreshDecorator getSubViewWrapper(SAdvancedListSubViewBase subView) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        subViewWrapper.setSubView(subView, params);

        return subViewWrapper;
    }

    @Override
    public void onDataLoaded() {
        super.onDataLoaded();
        subViewWrapper.close();
    }

    @Override
    public void showLoading() {
        // During a swipe refresh the progress bar is hidden (refreshingFromSwipe true gives
        // visibility false), since the pulled-open wrapper already shows that a refresh is in
        // progress.
        setProgressBarVisibility(!refreshingFromSwipe);
        super.showLoading();
    }

    @Override
    public void onStartClose(SwipeLayout layout) {

    }

    @Override
    public void onClose(SwipeLayout layout) {
        // Pairs with onOpen: swiping is allowed again and later loads show the normal progress
        // bar.
        layout.setSwipeEnabled(true);
        refreshingFromSwipe = false;
    }

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

    }

    @Override
    public void onStartOpen(SwipeLayout layout) {

    }

    @Override
    public void onOpen(SwipeLayout layout) {
        // Swiping is disabled while the refresh runs, so a second pull cannot start another one
        // before onDataLoaded closes the layout.
        layout.setSwipeEnabled(false);
        refreshingFromSwipe = true;
        refresh();
    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

    }

    @Override
    public boolean shouldDenySwipe(MotionEvent ev) {
        // For example, a first visible position of 3 denies the swipe, while 0 allows it.
        return subViewWrapper.getFirstVisiblePosition() > 0;
    }
}
