/*
 * A ViewPager that starts in the middle of its adapter's range and turns each page selection into
 * a running month offset, which moves up or down by one and is raised through monthChangeEvt.
 * Direction is judged against the previously selected page, or against the middle page when
 * nothing has been selected yet. It also sizes itself to the natural height of the current page
 * and measures every child at that height.
 */
package com.solrafen.snappii.ui.view.calendar;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.solrafen.snappii.calendar.CalendarEvents;
import com.solrafen.snappii.calendar.CalendarListeners;

public class CalendarViewPager extends ViewPager {

    private boolean directionChanged = true;
    /**
     * The last two selected positions, with the older at [0]; both 0 means no selection has
     * happened yet.
     */
    private int[] lastPositions = new int[2];
    /**
     * Month offset from the starting page, beginning at 0.
     */
    private int lastRealPosition = 0;

    private CalendarEvents.OnMonthChangeEvent monthChangeEvt = new CalendarEvents.OnMonthChangeEvent();

    public CalendarViewPager(Context context) {
        super(context);
    }

    public CalendarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Example: 1000 pages start at page 500.
        setCurrentItem(getAdapter().getCount()/2);

        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                directionChanged = !directionChanged && (position == lastPositions[0]);

                // Example: 1000 pages, first selection 501: 501-500>0 is forward, so the offset
                // becomes 1. A next selection of 500 fails 500>501, so it goes back to 0.
                final boolean isForward = (lastPositions[0] == 0 && lastPositions[1] == 0) ?
                        position - adapter.getCount() / 2 > 0 : position > lastPositions[1];

                // Each selection changes the offset by exactly one, even after a jump of several
                // pages.
                lastRealPosition = isForward ? lastRealPosition + 1 : lastRealPosition - 1;
                monthChangeEvt.doEvent(lastRealPosition);

                lastPositions[0] = lastPositions[1];
                lastPositions[1] = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void setMonthChangeListener(CalendarListeners.OnMonthChangeListener listener) {
        monthChangeEvt.setOnMonthChangeListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        onMeasurePage(widthMeasureSpec);
    }

    protected void onMeasurePage(int widthMeasureSpec) {
        if(getAdapter() == null) {
            return;
        }

        // MonthPagerAdapter tags each page with its boxed position, so this finds the current
        // page.
        View tmp = findViewWithTag(getCurrentItem());
        if(tmp == null) {
            // fall back to the first child when the current page isn't found
            tmp = getChildAt(0);
        }

        if(tmp == null) {
            return;
        }

        // An UNSPECIFIED height lets the page report its natural height.
        tmp.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(tmp.getMeasuredHeight(), MeasureSpec.EXACTLY);
        final int h = tmp.getMeasuredHeight();
        // A zero height keeps the measurement from super, as when the page has no content yet.
        if (h == 0) {
            return;
        }
        for (int i = 0, N = getChildCount(); i < N; i++) {
            final View child = getChildAt(i);
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }
        setMeasuredDimension(getMeasuredWidth(), h);
    }
}
