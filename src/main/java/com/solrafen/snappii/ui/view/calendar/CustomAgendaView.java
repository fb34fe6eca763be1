/*
 * An AgendaView that reports the day at the leading edge of a user scroll to an
 * OnDayChangeListener. The report is posted through a handler, so only the latest pending report
 * is delivered. Scrolls started by setSelectedDay are flagged as external and not reported until
 * scrolling goes idle. Detaching drops any pending report.
 */
package com.solrafen.snappii.ui.view.calendar;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.solrafen.snappii.calendar.AgendaView;
import com.solrafen.snappii.calendar.CalendarDataAdapter;

import java.util.Calendar;

public class CustomAgendaView extends AgendaView {

    public interface OnDayChangeListener {
        void onSelectedDayChange(Calendar day, boolean isForward);
    }

    /**
     * True from setSelectedDay until the scroll state returns to idle.
     */
    private boolean isExternalScroll = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view.
     */
    private Handler handler = new Handler();

    private OnDayChangeListener listener = null;

    public void setListener(OnDayChangeListener listener) {
        this.listener = listener;
    }

    public CustomAgendaView(Context context) {
        super(context);
    }

    public CustomAgendaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAgendaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void onScrolled(final int dx, final int dy) {
        // Scrolls with no vertical movement are ignored without calling super.
        if(dy == 0) {
            return;
        }

        super.onScrolled(dx, dy);

        if(!isExternalScroll) {
            dispatchOnDayChanged(dy);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        // 0: scroll state idle
        if(isExternalScroll && state == 0) {
            isExternalScroll = false;
        }
    }

    private void dispatchOnDayChanged(final int dy) {
        int pos;
        boolean isForward = false;
        // Scrolling up (dy<0) reports the first visible item as backward; scrolling down reports
        // the last visible item as forward.
        if(dy < 0) {
            pos = getLinearLayoutManager().findFirstVisibleItemPosition();
        } else {
            pos = getLinearLayoutManager().findLastVisibleItemPosition();
            isForward = true;
        }

        final Calendar calendarSel = ((CalendarDataAdapter) mAdapter).getAdapterItemGroup(pos)
                .getStartTime();

        // Cancels the earlier pending report, so a burst of scroll events yields one callback with
        // the latest day.
        handler.removeCallbacksAndMessages(null);
        final boolean finalIsForward = isForward;
        handler.post(() -> {
            if(listener != null) {
                listener.onSelectedDayChange(calendarSel, finalIsForward);
            }
        });
    }

    @Override
    public void setSelectedDay(long when) {
        // The flag is set before super scrolls, so the scroll callbacks it triggers are not
        // reported.
        isExternalScroll = true;
        super.setSelectedDay(when);
    }
}
