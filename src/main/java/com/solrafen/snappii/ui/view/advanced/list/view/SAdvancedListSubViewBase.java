/*
 * Base RecyclerView for list sub views. Each subclass supplies a LinearLayoutManager or a subclass
 * of it through createLayoutManager, and init installs it. Every scroll event is turned into the
 * first visible position, its pixel offset and the last visible position, which are passed to one
 * optional listener. init must run before any scroll or position call, because those calls use the
 * manager.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class SAdvancedListSubViewBase extends RecyclerViewEx implements IAdvancedListSubView {

    /**
     * Null until init; scrollToPosition and the visible-position getters fail before then.
     */
    private LinearLayoutManager manager;
    private ScrollChangedListener scrollChangedListener;

    public SAdvancedListSubViewBase(Context context) {
        super(context);
    }

    @Override
    public void setScrollChangedListener(ScrollChangedListener scrollChangedListener) {
        this.scrollChangedListener = scrollChangedListener;
    }

    @Override
    public RecyclerView.Adapter getCellViewAdapter() {
        return getAdapter();
    }

    @Override
    public void setCellViewAdapter(RecyclerView.Adapter adapter) {
        setAdapter(adapter);
    }

    @Override
    public void scrollToPosition(final int position, final int offset) {
        // Posted to the UI thread's queue, so the scroll runs after the work already queued there,
        // such as a pending layout.
        post(() -> manager.scrollToPositionWithOffset(position, offset));
    }

    public int getFirstVisibleItemOffset() {
        View firstItem = getChildAt(0);
        // Top of the first attached child relative to the top padding. For example, a top of -30
        // with padding 10 gives -40. With no children the result is 0.
        return firstItem != null ? firstItem.getTop() - getPaddingTop() : 0;
    }

    @Override
    public int getFirstVisiblePosition() {
        return manager.findFirstVisibleItemPosition();
    }

    public int getVisibleItemCount() {
        // This is the number of attached children, which can include partly visible ones; it is
        // not the adapter's item count.
        return manager.getChildCount();
    }

    public int getLastVisiblePosition() {
        return manager.findLastVisibleItemPosition();
    }

    @Override
    public void setEmptyView(View view) {
        super.setEmptyView(view);
    }

    @Override
    public void init() {
        manager = createLayoutManager();
        setLayoutManager(manager);
        setFocusable(false);

        // The anonymous listener delegates to the public onScrolled so that subclasses can
        // override it.
        this.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                SAdvancedListSubViewBase.this.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Without a listener, scroll events are ignored.
        if (scrollChangedListener != null) {
            scrollChangedListener.scrollChanged(getFirstVisiblePosition(),
                    getFirstVisibleItemOffset(),
                    getLastVisiblePosition());
        }
    }

    @Override
    public void stopScroll() {
        super.stopScroll();
    }

    /**
     * The return type must be a LinearLayoutManager because the visible-position queries use its
     * API.
     */
    public abstract LinearLayoutManager createLayoutManager();

    public View getView() {
        return this;
    }
}
