package com.solrafen.snappii.calendar.CalendarViewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base row holder class, from which {@link GroupViewHolder} and {@link ContentViewHolder} are derived.
 */
public abstract class RowViewHolder extends RecyclerView.ViewHolder{
    public RowViewHolder(View itemView) {
        super(itemView);
    }
}
