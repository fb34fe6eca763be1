/*
 * Shows calendar events as a vertical list that adds more data at either end when scrolling
 * reaches the first or last row, and can smooth-scroll to a chosen day. Scroll callbacks go
 * through loadMore to the adapter's prepend or append, while setSelectedDay asks the adapter for
 * the day's row and scrolls there.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;
import android.support.v7.widget.LinearSmoothScroller;
import android.util.AttributeSet;

public class AgendaView extends CalendarDataView<AgendaAdapter> implements CellView {

    public AgendaView(Context context) {
        this(context, null);
    }

    public AgendaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AgendaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void notifyDataSetChanged() {
        ((CalendarDataAdapter) getAdapter()).updateEventsDataSet();
        getAdapter().notifyDataSetChanged();
    }

    public void setColors(int[] colors) {
        ((AgendaAdapter) getAdapter()).setCalendarColors(colors);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        // Only vertical movement can load more; horizontal-only scrolls are ignored.
        if (dy != 0) loadMore();
    }

    @Override
    public void setSelectedDay(long timeInMillis) {
        if (mAdapter == null) return;
        int pos = mAdapter.getPosition(getContext(), timeInMillis);
        // A negative position means the adapter has no row for that day, so nothing scrolls.
        if (pos >= 0) {
            mAdapter.lockBinding();
            // the day's heading comes to the top, its events under it (a plain smooth scroll down stops with the heading at the bottom)
            LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
                @Override
                protected int getVerticalSnapPreference() {
                    return SNAP_TO_START;
                }
            };
            scroller.setTargetPosition(pos);
            getLayoutManager().startSmoothScroll(scroller);
        }
    }

    void loadMore() {
        if (mAdapter == null) return;
        // When every row fits on screen, both ends are visible, but the else-if means only prepend
        // runs.
        if (getLinearLayoutManager().findFirstVisibleItemPosition() == 0) {
            mAdapter.prepend(getContext());
        } else if (getLinearLayoutManager().findLastVisibleItemPosition() == mAdapter.getItemCount() - 1) {
            mAdapter.append(getContext());
        }
    }
}
