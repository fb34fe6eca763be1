/*
 * A vertical RecyclerView that shows a CalendarDataAdapter and relays row clicks and long presses
 * to listeners set on the view. It owns one click relay and one change relay and hands both to
 * each adapter it is given. Listeners are stored in those relays, so they can be set before or
 * after the adapter. When scrolling becomes idle, it ends the adapter's binding lock.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A vertical list of days and their events, shown by a {@link CalendarDataAdapter}.
 */
public class CalendarDataView<T extends CalendarDataAdapter> extends RecyclerView {

    /**
     * The adapter last passed to setAdapter, or null.
     */
    protected T mAdapter;

    private final CalendarEvents.OnItemClickEvent onItemClickEvent = new CalendarEvents.OnItemClickEvent();
    private final CalendarEvents.OnItemChangeEvent onItemChangeEvent = new CalendarEvents.OnItemChangeEvent();

    public CalendarDataView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setAdapter(Adapter adapter) {
        // Because of erasure, this cast checks only against CalendarDataAdapter; any other adapter
        // type throws here.
        mAdapter = (T) adapter;
        if (mAdapter != null) {
            // The relays are wired in before super.setAdapter, so rows bound from then on can
            // forward clicks.
            mAdapter.setItemEvents(onItemClickEvent, onItemChangeEvent);
        }
        super.setAdapter(adapter);
    }

    public LinearLayoutManager getLinearLayoutManager() {
        return (LinearLayoutManager) getLayoutManager();
    }

    public void setEventClickListener(CalendarListeners.OnItemClickListener listener) {
        // Changing the listener here takes effect in rows that are already bound, because they
        // call the shared relay.
        onItemClickEvent.setOnItemClickEvent(listener);
    }

    public void setEventChangeListener(CalendarListeners.OnItemChangeListener listener) {
        onItemChangeEvent.setOnItemChangeEvent(listener);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && mAdapter != null) {
            // Idle means any scroll to a day has finished, so days may be added again before the
            // lock time runs out.
            mAdapter.unlockBinding();
        }
    }
}
