/*
 * Adapts calendar data into an agenda list, with day headers from one layout, event rows from
 * another, and fixed block and maximum sizes. bindTime shows the no-event text for a placeholder
 * item. For a real event, it asks the event how it relates to its row group's start and end, then
 * lets the title helper format the times for that mode. bindTitle writes the item title into the
 * group header.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.calendar.CalendarViewHolder.ContentViewHolder;
import com.solrafen.snappii.calendar.CalendarViewHolder.GroupViewHolder;
import com.solrafen.snappii.calendar.CalendarViewHolder.RowViewHolder;
import com.solrafen.snappii.calendar.CellViewAdapterItem.AdapterItem;
import com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.snappii.calendar.CellViewAdapterItem.NoEventItem;

/**
 * The agenda: every day with its events, the event times told by an {@link EventTimeTitleHelper}.
 */
public class AgendaAdapter extends CalendarDataAdapter implements CellViewAdapter {

    private final EventTimeTitleHelper titleHelper;

    public AgendaAdapter(Context context, EventTimeTitleHelper titleHelper) {
        super(context);
        this.titleHelper = titleHelper;
    }

    @Override
    public int getItemHeader() {
        return R.layout.day_item_header;
    }

    @Override
    public View getItemContent(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.agenda_item_content, parent, false);
    }

    @Override
    public int getBlockSize() {
        return 30;
    }

    @Override
    public int getMaxSize() {
        return 120;
    }

    @Override
    void bindTime(EventItem eventItem, ContentViewHolder holder) {
        // A placeholder shows the no-event text in the title-only view and clears the time text,
        // since the holder may have been used for a real event before.
        if (eventItem instanceof NoEventItem) {
            holder.getTextViewTitleOnly().setText(titleHelper.getNoEvent());
            holder.getTextViewTime().setText("");
            return;
        }
        // The mode is computed from the holder's group bounds, so the same event can be labelled
        // differently in different groups.
        int mode = eventItem.getDisplayType(holder.getGroupStartTime(), holder.getGroupEndTime());
        holder.getTextViewTime().setText(titleHelper.getEventTitle(mode, eventItem.getStartTime(), eventItem.getEndTime()));
    }

    /**
     * The cast requires every header row's holder to be a GroupViewHolder.
     */
    @Override
    protected void bindTitle(AdapterItem adapterItem, RowViewHolder holder) {
        ((GroupViewHolder) holder).getTextView().setText(adapterItem.getTitle());
    }
}
