/*
 * Wraps one list sub-view inside a swipe layout and forwards the list calls to it. setSubView must
 * run first: it stores the sub-view and adds it as a child. Every other method checks for a
 * sub-view and delegates when one is set. Before that, setters do nothing and getters return null
 * or 0, so a scroll listener, adapter or empty view set too early is dropped.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Each IAdvancedListSubView method is answered by the wrapped sub-view, so the list owner can
 * treat this layout as the list itself.
 */
public class SSubViewRefreshDecorator extends SwipeLayout implements IAdvancedListSubView {

    /**
     * Stays null until setSubView. The null checks in the forwarding methods guard against that
     * window.
     */
    private SAdvancedListSubViewBase subView;

    public SSubViewRefreshDecorator(Context context) {
        super(context);
    }

    public SSubViewRefreshDecorator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SSubViewRefreshDecorator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSubView(SAdvancedListSubViewBase advancedListSubView, FrameLayout.LayoutParams layoutParams) {
        this.subView = advancedListSubView;
        // Index 1 places the list after the layout's first child. ViewGroup rejects an index above
        // its child count, so the SwipeLayout must already hold one child when this runs.
        addView(subView, 1, layoutParams);
    }

    @Override
    public void setScrollChangedListener(IAdvancedListSubView.ScrollChangedListener listener) {
        if (subView != null) {
            subView.setScrollChangedListener(listener);
        }
    }

    @Override
    public boolean canExpand() {
        // The layout can expand only when its wrapped sub-view can.
        return subView != null && subView.canExpand();
    }

    @Override
    public RecyclerView.Adapter getCellViewAdapter() {
        return subView != null ? subView.getCellViewAdapter() : null;
    }

    @Override
    public void setCellViewAdapter(RecyclerView.Adapter cellsAdapter) {
        if (subView != null) {
            subView.setCellViewAdapter(cellsAdapter);
        }
    }

    @Override
    public void scrollToPosition(int position, int offset) {
        if (subView != null) {
            subView.scrollToPosition(position, offset);
        }
    }

    public int getFirstVisibleItemOffset() {
        // With no sub-view, the position and count getters all report 0, the same value as an
        // empty list at the top.
        return subView != null ? subView.getFirstVisibleItemOffset() : 0;
    }

    @Override
    public int getFirstVisiblePosition() {
        return subView != null ? subView.getFirstVisiblePosition() : 0;    }

    public int getVisibleItemCount() {
        return subView != null ? subView.getVisibleItemCount() : 0;
    }

    public int getLastVisiblePosition() {
        return subView != null ? subView.getLastVisiblePosition() : 0;    }

    @Override
    public void setEmptyView(View view) {
        if (subView != null) {
            subView.setEmptyView(view);
        }
    }

    public View getView() {
        return subView != null ? subView.getView() : null;
    }

    @Override
    public void init() {
        if (subView != null) {
            subView.init();
        }
    }
}
