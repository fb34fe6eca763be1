/*
 * Views that reload their data and can mark a selected day.
 */
package com.solrafen.snappii.calendar;

public interface CellView {

    void notifyDataSetChanged();

    void setSelectedDay(long timeInMillis);
}
