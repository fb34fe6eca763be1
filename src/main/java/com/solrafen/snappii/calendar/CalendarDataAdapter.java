/*
 * Backs a RecyclerView with a sliding window of consecutive days kept in an EventGroupList, where
 * each day is an EventGroup whose row is followed by the rows of the events that overlap it.
 * resetDays builds the window around one day. append and prepend grow it by getBlockSize() days at
 * either end and then trim the opposite end back to getMaxSize() days. After each change,
 * rebuildEvents refills every day from the EventListAdapter. A row position is found by counting,
 * for each earlier group, one header row plus its itemCount(). lockBinding suspends growth while
 * the list scrolls to a day, and CalendarDataView calls unlockBinding once scrolling stops.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.calendar.CalendarViewHolder.ContentViewHolder;
import com.solrafen.snappii.calendar.CalendarViewHolder.EventGroupList;
import com.solrafen.snappii.calendar.CalendarViewHolder.GroupViewHolder;
import com.solrafen.snappii.calendar.CalendarViewHolder.RowViewHolder;
import com.solrafen.snappii.calendar.CellViewAdapterItem.AdapterItem;
import com.solrafen.snappii.calendar.CellViewAdapterItem.EventGroup;
import com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lists consecutive days, each as a group row followed by the rows of its events
 * (or one "no event" row). Days are added in blocks before or after the shown range.
 */
public abstract class CalendarDataAdapter extends RecyclerView.Adapter<RowViewHolder> {

    /**
     * View types from getItemViewType: EventGroup items get TYPE_GROUP, and every other item gets
     * TYPE_CONTENT.
     */
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_CONTENT = 1;
    /**
     * Upper bound on a lock, so growth resumes even if the scroll never reports the idle state.
     */
    private static final long BINDING_LOCK_MILLIS = 2000;

    protected final Context context;
    protected EventListAdapter eventListAdapter;
    protected int[] calendarColors;

    /**
     * The current window of days in ascending order; every method here reads rows and groups
     * through it.
     */
    private final EventGroupList groups;
    /**
     * Posted loads run on the main thread, where RecyclerView data and notifications must be
     * changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Uptime in milliseconds until which growth is suspended; 0 means unlocked.
     */
    private long bindingLockedUntil;
    /**
     * True from posting a load until it runs, so repeated append or prepend calls queue at most
     * one block.
     */
    private boolean loadPending;
    private CalendarEvents.OnItemClickEvent itemClickEvent;
    private CalendarEvents.OnItemChangeEvent itemChangeEvent;

    public CalendarDataAdapter(Context context) {
        this.context = context;
        // getMaxSize() is called from this constructor, before any subclass field initialisers
        // have run, so an override must not depend on subclass fields.
        this.groups = new EventGroupList(getMaxSize());
    }

    public abstract int getItemHeader();

    public abstract View getItemContent(ViewGroup parent);

    public abstract int getBlockSize();

    public abstract int getMaxSize();

    abstract void bindTime(EventItem eventItem, ContentViewHolder holder);

    protected abstract void bindTitle(AdapterItem adapterItem, RowViewHolder holder);

    public void setEventListAdapter(EventListAdapter eventListAdapter) {
        this.eventListAdapter = eventListAdapter;
    }

    public void setCalendarColors(int[] colors) {
        this.calendarColors = colors;
    }

    void setItemEvents(CalendarEvents.OnItemClickEvent clickEvent, CalendarEvents.OnItemChangeEvent changeEvent) {
        this.itemClickEvent = clickEvent;
        this.itemChangeEvent = changeEvent;
    }

    /**
     * Stops adding days on scroll while the list scrolls to a day: until {@link #unlockBinding()} when the
     * scroll stops, at most for {@link #BINDING_LOCK_MILLIS}.
     */
    public void lockBinding() {
        // Example: a lock taken at uptime 10000 lasts until 12000 unless unlockBinding clears it
        // first; uptimeMillis does not advance during deep sleep.
        bindingLockedUntil = SystemClock.uptimeMillis() + BINDING_LOCK_MILLIS;
    }

    void unlockBinding() {
        bindingLockedUntil = 0;
    }

    private boolean isBindingLocked() {
        return SystemClock.uptimeMillis() < bindingLockedUntil;
    }

    public void addEvent(EventItem event) {
        long eventStart = event.getStartTimeInMillis();
        long eventEnd = event.getEndTimeInMillis();
        for (int i = 0; i < groups.getGroupsCount(); i++) {
            EventGroup group = groups.get(i);
            // Overlap test with inclusive bounds: an event is added to every day whose range it
            // touches, so an event crossing midnight appears under both days.
            if (eventStart <= group.getEndTimeInMillis() && eventEnd >= group.getStartTimeInMillis()) {
                group.appendItem(event);
            }
        }
    }

    public void clearEventList() {
        for (int i = 0; i < groups.getGroupsCount(); i++) {
            groups.get(i).clear();
        }
    }

    /**
     * Refills the shown days with the events of the event list adapter.
     */
    public void updateEventsDataSet() {
        // On the first call there is no window yet, so one is built around the current time.
        if (groups.isEmpty()) {
            resetDays(CalendarHelper.getCalendar().getTimeInMillis());
        }
        rebuildEvents();
    }

    private void rebuildEvents() {
        // The groups are copied out because groups.clear() further down would otherwise lose them.
        List<EventGroup> all = new ArrayList<>();
        for (int i = 0; i < groups.getGroupsCount(); i++) {
            all.add(groups.get(i));
        }
        clearEventList();
        // With no event list adapter, every day is left empty.
        if (eventListAdapter != null) {
            for (int i = 0; i < eventListAdapter.getCount(); i++) {
                addEvent(eventListAdapter.getItem(i));
            }
        }
        // group sizes changed: recount them
        groups.clear();
        groups.addGroups(all);
    }

    private void resetDays(long day) {
        Calendar first = CalendarHelper.setStartOfDay(CalendarHelper.getCalendar(day));
        // Days kept before the given day; example: block 30 and max 100 give before = 30 and count
        // = 60, covering day-30 to day+29; block 30 and max 40 give before = 20 and count = 40.
        int before = Math.min(getBlockSize(), getMaxSize() / 2);
        first.add(Calendar.DAY_OF_MONTH, -before);
        groups.clear();
        int count = Math.min(getMaxSize(), before + getBlockSize());
        for (int i = 0; i < count; i++) {
            groups.addGroup(new EventGroup(context, first.getTimeInMillis()));
            first.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    public EventGroup getAdapterItemGroup(int position) {
        return groups.getGroup(position);
    }

    public AdapterItem getItem(int position) {
        return groups.getGroupOrItem(position);
    }

    /**
     * @return the position of the group row of the given day; the shown days move to that day when needed
     */
    public int getPosition(Context context, long day) {
        // A day outside the window rebuilds the whole window around it, and notifyDataSetChanged
        // is used because every row may have changed.
        int index = findGroup(day);
        if (index < 0) {
            resetDays(day);
            rebuildEvents();
            notifyDataSetChanged();
            index = findGroup(day);
        }
        int position = 0;
        // Sums one header row plus itemCount() for each earlier group; example: earlier groups
        // with 2 and 1 items put the target at 3 + 2 = 5.
        for (int i = 0; i < index; i++) {
            position += groups.get(i).itemCount() + 1;
        }
        // Still -1 if even the rebuilt window holds no group containing the day.
        return index < 0 ? -1 : position;
    }

    private int findGroup(long day) {
        for (int i = 0; i < groups.getGroupsCount(); i++) {
            EventGroup group = groups.get(i);
            if (CalendarHelper.isInPeriod(day, group.getStartTimeInMillis(), group.getEndTimeInMillis())) {
                return i;
            }
        }
        return -1;
    }

    public void append(Context ctx) {
        // Does nothing while locked, while a load is already queued, or before any window exists,
        // since the new days are counted from the last group.
        if (isBindingLocked() || loadPending || groups.isEmpty()) return;
        loadPending = true;
        // Posting defers the insertion to a later main-thread message, outside the RecyclerView
        // callback that called this; RecyclerView rejects change notifications while it computes a
        // layout or scrolls.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadPending = false;
                Calendar day = groups.get(groups.getGroupsCount() - 1).getStartTime();
                // Row count before growth, which becomes the first inserted position.
                int start = groups.groupAndChildrenSize();
                List<EventGroup> added = new ArrayList<>();
                for (int i = 0; i < getBlockSize(); i++) {
                    day.add(Calendar.DAY_OF_MONTH, 1);
                    added.add(new EventGroup(context, day.getTimeInMillis()));
                }
                groups.addGroups(added);
                rebuildEvents();
                // Inserted rows are the new total minus the old one.
                notifyItemRangeInserted(start, groups.groupAndChildrenSize() - start);
                int removed = 0;
                // Drops days from the front until the window fits again, summing their rows into
                // one removal at position 0; example: max 60 with 60 days plus a block of 30
                // removes the first 30 days.
                while (groups.getGroupsCount() > getMaxSize()) {
                    removed += groups.removeGroup(0).itemCount() + 1;
                }
                if (removed > 0) notifyItemRangeRemoved(0, removed);
            }
        });
    }

    public void prepend(Context ctx) {
        if (isBindingLocked() || loadPending || groups.isEmpty()) return;
        loadPending = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadPending = false;
                Calendar day = groups.get(0).getStartTime();
                int oldSize = groups.groupAndChildrenSize();
                for (int i = 0; i < getBlockSize(); i++) {
                    day.add(Calendar.DAY_OF_MONTH, -1);
                    // Each earlier day is inserted at index 0, so after the loop the new days are
                    // in ascending order, ahead of the old ones.
                    groups.addGroup(0, new EventGroup(context, day.getTimeInMillis()));
                }
                rebuildEvents();
                // All new rows sit at the top, so the insertion count is the growth in total rows.
                notifyItemRangeInserted(0, groups.groupAndChildrenSize() - oldSize);
                while (groups.getGroupsCount() > getMaxSize()) {
                    // Total taken before removing, so size - removed is the first row of the last
                    // day.
                    int size = groups.groupAndChildrenSize();
                    int removed = groups.removeGroup(groups.getGroupsCount() - 1).itemCount() + 1;
                    notifyItemRangeRemoved(size - removed, removed);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups.groupAndChildrenSize();
    }

    @Override
    public int getItemViewType(int position) {
        // EventGroup items are day headers; every other item is an event row.
        return getItem(position) instanceof EventGroup ? TYPE_GROUP : TYPE_CONTENT;
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_GROUP) {
            return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(getItemHeader(), parent, false));
        }
        return new ContentViewHolder(getItemContent(parent));
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        final AdapterItem item = getItem(position);
        if (holder instanceof GroupViewHolder) {
            // Header rows get only a title, and their click handlers are cleared so tapping a day
            // header does nothing.
            bindTitle(item, holder);
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
            return;
        }
        final EventItem event = (EventItem) item;
        ContentViewHolder contentHolder = (ContentViewHolder) holder;
        // The enclosing day's bounds are passed to the holder, since an event can span past the
        // day it is listed under.
        EventGroup group = getAdapterItemGroup(position);
        contentHolder.setGroupStartTime(group.getStartTimeInMillis());
        contentHolder.setGroupEndTime(group.getEndTimeInMillis());
        boolean hasDescription = !TextUtils.isEmpty(event.getDescription());
        contentHolder.getTextViewTitle().setText(event.getTitle());
        contentHolder.getTextViewDesc().setText(event.getDescription());
        contentHolder.getTextViewTitleOnly().setText(event.getTitle());
        // An event with a description shows the title-and-description layout; an event without one
        // shows the title-only view.
        contentHolder.getTitleAndDescLayout().setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        contentHolder.getTextViewTitleOnly().setVisibility(hasDescription ? View.GONE : View.VISIBLE);
        if (calendarColors != null) {
            // calendarColors needs at least two entries: index 1 is used for selected events, and
            // index 0 for events whose own color is 0.
            int color = event.isSelected() ? calendarColors[1] : (event.getColor() != 0 ? event.getColor() : calendarColors[0]);
            contentHolder.getBackground().setBackgroundColor(color);
        }
        bindTime(event, contentHolder);
        // The listeners capture this row's event, and rebinding a holder replaces them.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickEvent != null) itemClickEvent.doEvent(v, event);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemChangeEvent != null) itemChangeEvent.doEvent(v, event);
                return true;
            }
        });
    }
}
