/*
 * Draws one or more day columns: a date header, an all-day strip shown only when some visible day
 * has all-day events, and a 24-hour grid shifted by scrollOffset. Events are requested from a
 * MonthLoader.MonthChangeListener once per month and cached in loadedMonths until
 * notifyDataSetChanged or a new listener clears the cache. onDraw lays out and paints every event
 * again on each pass and records the drawn rectangles in eventRects. Taps and long presses are
 * hit-tested against those rectangles, so they only find what the last drawing showed. A tap or
 * press that hits no event is converted into a time on the grid instead.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows one or more days side by side: a header with the dates, a strip with the all-day events
 * and a vertically scrolling 24-hour grid with the timed events. The events come from a
 * {@link MonthLoader.MonthChangeListener}, a month at a time.
 */
public class WeekView extends View {

    public interface EventClickListener {
        void onEventClick(EventItem event, RectF eventRect);
    }

    public interface EventLongPressListener {
        void onEventLongPress(EventItem event, RectF eventRect);
    }

    public interface EmptyViewClickListener {
        void onEmptyViewClicked(Calendar time);
    }

    public interface EmptyViewLongPressListener {
        void onEmptyViewLongPress(Calendar time);
    }

    /**
     * Pairs an event with the rectangle it was last drawn in, for hit testing.
     */
    private static class EventRect {
        final EventItem event;
        final RectF rect;

        EventRect(EventItem event, RectF rect) {
            this.event = event;
            this.rect = rect;
        }
    }

    /** The first day shown; its time of day is the hour the grid scrolls to. */
    protected Calendar currentDay = CalendarHelper.getCalendar();

    /**
     * Always at least 1, because the setter enforces this; the view width is split evenly among
     * these days.
     */
    private int numberOfVisibleDays = 1;
    private int defaultEventColor = 0xFF59DBE0;
    private int selectedEventColor = 0xFF9FC6E7;

    /**
     * Sizes are set in dp and sp in the constructor and stored in pixels.
     */
    private final float hourHeight;
    private final float headerHeight;
    private final float allDayEventHeight;
    private final float timeColumnWidth;
    private final float eventPadding;
    /**
     * Pixels the grid is scrolled down, kept between 0 and clampScroll's maximum.
     */
    private float scrollOffset;

    private final TextPaint textPaint;
    private final TextPaint eventTextPaint;
    private final Paint gridPaint;
    private final Paint eventPaint;
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d", Locale.getDefault());
    private final SimpleDateFormat hourFormat = new SimpleDateFormat("h a", Locale.getDefault());

    private final GestureDetector gestureDetector;
    private MonthLoader.MonthChangeListener monthChangeListener;
    private EventClickListener eventClickListener;
    private EventLongPressListener eventLongPressListener;
    private EmptyViewClickListener emptyViewClickListener;
    private EmptyViewLongPressListener emptyViewLongPressListener;

    /**
     * Cache keyed by the year and Calendar month number joined with a hyphen; a month loaded once
     * is not asked for again until the cache is cleared.
     */
    private final Map<String, List<? extends EventItem>> loadedMonths = new HashMap<>();
    /**
     * Rectangles in drawing order, so a later entry lies on top of an earlier one.
     */
    private final List<EventRect> eventRects = new ArrayList<>();

    public WeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hourHeight = dp(56);
        headerHeight = dp(32);
        allDayEventHeight = dp(24);
        timeColumnWidth = dp(48);
        eventPadding = dp(2);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(sp(12));
        eventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        eventTextPaint.setColor(Color.WHITE);
        eventTextPaint.setTextSize(sp(12));
        gridPaint = new Paint();
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(1);
        eventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture; otherwise GestureDetector would not receive
                // the later events of the gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is positive when the finger moves up, which moves the grid toward
                // later hours.
                scrollOffset = clampScroll(scrollOffset + distanceY);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                EventRect hit = findEventRect(e.getX(), e.getY());
                if (hit != null) {
                    if (eventClickListener != null) eventClickListener.onEventClick(hit.event, hit.rect);
                } else {
                    // Taps outside any event report the grid time under the finger; the header and
                    // the time column give null and are ignored.
                    Calendar time = getTimeAt(e.getX(), e.getY());
                    if (time != null && emptyViewClickListener != null) emptyViewClickListener.onEmptyViewClicked(time);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                EventRect hit = findEventRect(e.getX(), e.getY());
                if (hit != null) {
                    if (eventLongPressListener != null) eventLongPressListener.onEventLongPress(hit.event, hit.rect);
                } else {
                    Calendar time = getTimeAt(e.getX(), e.getY());
                    if (time != null && emptyViewLongPressListener != null) emptyViewLongPressListener.onEmptyViewLongPress(time);
                }
            }
        });
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    public void setOnEventClickListener(EventClickListener listener) {
        this.eventClickListener = listener;
    }

    public void setEventLongPressListener(EventLongPressListener listener) {
        this.eventLongPressListener = listener;
    }

    public void setEmptyViewClickListener(EmptyViewClickListener listener) {
        this.emptyViewClickListener = listener;
    }

    public void setEmptyViewLongPressListener(EmptyViewLongPressListener listener) {
        this.emptyViewLongPressListener = listener;
    }

    public void setMonthChangeListener(MonthLoader.MonthChangeListener listener) {
        this.monthChangeListener = listener;
        // Cached months came from the old listener, so they are dropped.
        loadedMonths.clear();
    }

    public void setNumberOfVisibleDays(int numberOfVisibleDays) {
        this.numberOfVisibleDays = Math.max(1, numberOfVisibleDays);
        invalidate();
    }

    public void setDefaultEventColor(int color) {
        this.defaultEventColor = color;
        invalidate();
    }

    public void setSelectedEventColor(int color) {
        this.selectedEventColor = color;
        invalidate();
    }

    /**
     * Drops the loaded events; they are asked for again on the next drawing.
     */
    public void notifyDataSetChanged() {
        loadedMonths.clear();
        invalidate();
    }

    /**
     * Scrolls the hour grid to the hour of {@link #currentDay}.
     */
    public void scrollToActive() {
        // Shows the hour before currentDay's hour at the top; example: hour 9 scrolls to 8 *
        // hourHeight, and hour 0 gives a negative value that clamps to 0.
        scrollOffset = clampScroll((currentDay.get(Calendar.HOUR_OF_DAY) - 1) * hourHeight);
        invalidate();
    }

    private float clampScroll(float offset) {
        // Example: hourHeight 100, height 1000 and gridTop 100 leave 900 px visible out of 2400,
        // so the largest offset is 1500; a grid that fits entirely gives 0.
        float max = Math.max(0, 24 * hourHeight - (getHeight() - getGridTop()));
        return Math.max(0, Math.min(max, offset));
    }

    private float getGridTop() {
        // The all-day strip counts only when some visible day has all-day events, so this can load
        // months through the listener.
        return headerHeight + (hasAllDayEvents() ? allDayEventHeight : 0);
    }

    private float getDayWidth() {
        // Example: width 1000, time column 100 and 3 days give 300 px per day.
        return (getWidth() - timeColumnWidth) / numberOfVisibleDays;
    }

    private Calendar getDayStart(int dayIndex) {
        Calendar day = CalendarHelper.setStartOfDay(CalendarHelper.getCalendar(currentDay.getTimeInMillis()));
        day.add(Calendar.DAY_OF_MONTH, dayIndex);
        return day;
    }

    private List<? extends EventItem> getMonthEvents(int year, int month) {
        // Example: year 2000 and month 0 give the key "2000-0".
        String key = year + "-" + month;
        List<? extends EventItem> events = loadedMonths.get(key);
        if (events == null) {
            events = monthChangeListener != null ? monthChangeListener.onMonthChange(year, month) : null;
            // A null list is cached as empty, so the listener is not asked again for that month.
            if (events == null) events = Collections.<EventItem>emptyList();
            loadedMonths.put(key, events);
        }
        return events;
    }

    private List<EventItem> getDayEvents(Calendar dayStart, boolean allDay) {
        long start = dayStart.getTimeInMillis();
        long end = CalendarHelper.setEndOfDay(CalendarHelper.getCalendar(start)).getTimeInMillis();
        List<EventItem> result = new ArrayList<>();
        // Only the list for the month of the day's start is searched, so an event appears on this
        // day only if the listener returns it for that month.
        for (EventItem event : getMonthEvents(dayStart.get(Calendar.YEAR), dayStart.get(Calendar.MONTH))) {
            if (event.getStartTimeInMillis() <= end && event.getEndTimeInMillis() >= start
                    && (event.getDisplayType(start, end) == 1) == allDay) {
                result.add(event);
            }
        }
        // Uses EventItem's natural order, which decides the lane each event takes in
        // drawTimedEvents.
        Collections.sort(result);
        return result;
    }

    private boolean hasAllDayEvents() {
        for (int i = 0; i < numberOfVisibleDays; i++) {
            if (!getDayEvents(getDayStart(i), true).isEmpty()) return true;
        }
        return false;
    }

    private int getEventColor(EventItem event) {
        if (event.isSelected()) return selectedEventColor;
        // A color of 0 means the event has no color of its own.
        return event.getColor() != 0 ? event.getColor() : defaultEventColor;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The scroll limit depends on the height, so the offset is clamped again after a resize.
        scrollOffset = clampScroll(scrollOffset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rectangles from the previous pass are dropped, so hit tests match this drawing only.
        eventRects.clear();
        float dayWidth = getDayWidth();
        float gridTop = getGridTop();
        scrollOffset = clampScroll(scrollOffset);

        // hour lines and labels
        canvas.save();
        // Hour lines are clipped to the grid, so lines scrolled up do not cross the header or the
        // all-day strip.
        canvas.clipRect(0, gridTop, getWidth(), getHeight());
        for (int hour = 0; hour < 24; hour++) {
            // Hour h lies h * hourHeight below the grid top, shifted up by the scroll; each
            // label's baseline is one text size below its line.
            float y = gridTop + hour * hourHeight - scrollOffset;
            canvas.drawLine(timeColumnWidth, y, getWidth(), y, gridPaint);
            Calendar label = CalendarHelper.getTimeCalendar(hour, 0);
            canvas.drawText(hourFormat.format(label.getTime()), eventPadding, y + textPaint.getTextSize(), textPaint);
        }
        canvas.restore();

        for (int i = 0; i < numberOfVisibleDays; i++) {
            Calendar dayStart = getDayStart(i);
            float left = timeColumnWidth + i * dayWidth;
            canvas.drawLine(left, 0, left, getHeight(), gridPaint);
            canvas.drawText(dayFormat.format(dayStart.getTime()), left + eventPadding,
                    (headerHeight + textPaint.getTextSize()) / 2, textPaint);

            List<EventItem> allDayEvents = getDayEvents(dayStart, true);
            // All-day events split the column evenly; example: three events in 300 px get 100 px
            // each, minus padding on both sides.
            float allDayWidth = allDayEvents.isEmpty() ? 0 : dayWidth / allDayEvents.size();
            for (int j = 0; j < allDayEvents.size(); j++) {
                RectF rect = new RectF(left + j * allDayWidth + eventPadding, headerHeight + eventPadding,
                        left + (j + 1) * allDayWidth - eventPadding, headerHeight + allDayEventHeight - eventPadding);
                drawEvent(canvas, allDayEvents.get(j), rect);
            }

            canvas.save();
            // Timed events are clipped to their own column below the grid top.
            canvas.clipRect(left, gridTop, left + dayWidth, getHeight());
            drawTimedEvents(canvas, getDayEvents(dayStart, false), dayStart.getTimeInMillis(), left, dayWidth, gridTop);
            canvas.restore();
        }
        canvas.drawLine(0, gridTop, getWidth(), gridTop, gridPaint);
    }

    /**
     * Overlapping events share the column: each goes in the first lane free at its start.
     */
    private void drawTimedEvents(Canvas canvas, List<EventItem> events, long dayStart, float left, float dayWidth, float gridTop) {
        // A fixed 24 hours from midnight; events are cut to this range before their height is
        // computed.
        long dayEnd = dayStart + 24L * 60 * 60 * 1000;
        List<Long> laneEnds = new ArrayList<>();
        int[] lanes = new int[events.size()];
        for (int i = 0; i < events.size(); i++) {
            EventItem event = events.get(i);
            int lane = 0;
            while (lane < laneEnds.size() && laneEnds.get(lane) > event.getStartTimeInMillis()) lane++;
            if (lane == laneEnds.size()) laneEnds.add(event.getEndTimeInMillis());
            else laneEnds.set(lane, event.getEndTimeInMillis());
            lanes[i] = lane;
        }
        // Every event of the day uses the width of one lane, even if it overlaps nothing; example:
        // 300 px and two lanes give 150 px each.
        float laneWidth = laneEnds.isEmpty() ? dayWidth : dayWidth / laneEnds.size();
        for (int i = 0; i < events.size(); i++) {
            EventItem event = events.get(i);
            long start = Math.max(event.getStartTimeInMillis(), dayStart);
            long end = Math.min(event.getEndTimeInMillis(), dayEnd);
            float top = gridTop + (start - dayStart) / 3600000f * hourHeight - scrollOffset;
            float bottom = gridTop + (end - dayStart) / 3600000f * hourHeight - scrollOffset;
            RectF rect = new RectF(left + lanes[i] * laneWidth + eventPadding, top + eventPadding,
                    left + (lanes[i] + 1) * laneWidth - eventPadding, Math.max(bottom, top + hourHeight / 4) - eventPadding);
            // Events scrolled entirely above the grid are not drawn or recorded, so taps cannot
            // hit them.
            if (rect.bottom <= gridTop) continue;
            drawEvent(canvas, event, rect);
        }
    }

    private void drawEvent(Canvas canvas, EventItem event, RectF rect) {
        int color = getEventColor(event);
        eventPaint.setColor(color);
        eventPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, eventPaint);
        eventPaint.setColor(Color.GRAY);
        eventPaint.setStyle(Paint.Style.STROKE);
        // The second pass draws a gray outline over the fill.
        canvas.drawRect(rect, eventPaint);
        // dark text on light events, light text on dark ones
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        eventTextPaint.setColor(luminance > 150 ? Color.BLACK : Color.WHITE);
        String title = event.getTitle() == null ? "" : event.getTitle();
        // The title is cut with an ellipsis to fit the rectangle, less padding on both sides; a
        // null title draws nothing.
        CharSequence text = TextUtils.ellipsize(title, eventTextPaint, Math.max(0, rect.width() - 2 * eventPadding), TextUtils.TruncateAt.END);
        canvas.drawText(text, 0, text.length(), rect.left + eventPadding, rect.top + eventTextPaint.getTextSize(), eventTextPaint);
        eventRects.add(new EventRect(event, rect));
    }

    private EventRect findEventRect(float x, float y) {
        float gridTop = getGridTop();
        // Scans from the last drawn rectangle down, so the one on top wins.
        for (int i = eventRects.size() - 1; i >= 0; i--) {
            RectF rect = eventRects.get(i).rect;
            // Timed events partly hidden under the all-day strip respond only below the grid top;
            // all-day rectangles end above the grid top and so accept any height.
            if (rect.contains(x, y) && (y >= gridTop || rect.bottom <= gridTop)) return eventRects.get(i);
        }
        return null;
    }

    private Calendar getTimeAt(float x, float y) {
        float gridTop = getGridTop();
        if (x < timeColumnWidth || y < gridTop) return null;
        // A touch at the right edge is mapped to the last column.
        int dayIndex = Math.min(numberOfVisibleDays - 1, (int) ((x - timeColumnWidth) / getDayWidth()));
        Calendar time = getDayStart(dayIndex);
        // Example: hourHeight 100, gridTop 100, scroll 500 and y 350 give 450 minutes, which is
        // 7:30.
        int minutes = (int) ((y - gridTop + scrollOffset) / hourHeight * 60);
        // Capped at 1439 minutes, so the result stays on the same day.
        time.add(Calendar.MINUTE, Math.min(minutes, 24 * 60 - 1));
        return time;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
