/*
 * Calendar control that first lets the base class read its shared JSON. It then takes, from an
 * optional calendarMapping object, the field ids that supply each event's title, description,
 * start and end. It also keeps the current view type and a Calendar for the selected time, and
 * reports no cell controls and no sorting.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarButton extends AdvancedControlBase {

    public CalendarButton() {
    }

    public CalendarButton(Control proto) {
        super(proto);
    }

	private String eventTitleFieldId;
	private String eventDescFieldId;
	private String eventStartFieldId;
	private String eventEndFieldId;
	/**
	 * Stays 0 until setViewType is called.
	 */
	private int currentViewType = 0;
	/**
	 * Starts at the time of construction; being transient, Gson skips it when writing or reading
	 * JSON.
	 */
	private transient Calendar selectedTimeCalendar = Calendar.getInstance();

	@Override
	public void fromJson( JsonObject jsonObj, Config parent, Gson gson ) {
		super.fromJson( jsonObj, parent, gson );
		
		if( jsonObj.get("calendarMapping") != null ) {
			JsonObject calendarMapping = jsonObj.get("calendarMapping").getAsJsonObject();
			if ( calendarMapping.get("eventTitleFieldId") != null )	{
				this.eventTitleFieldId = calendarMapping.get("eventTitleFieldId").getAsString();
			}
			if( calendarMapping.get("eventDescFieldId") != null ) {
				this.eventDescFieldId = calendarMapping.get("eventDescFieldId").getAsString();
				// "_dontuse_" marks an unset description field, so it is stored as null and
				// getEventDescFieldId returns null just as for a missing key.
				if( this.eventDescFieldId.equals("_dontuse_") ) {
					this.eventDescFieldId = null;
				}
			}
			if( calendarMapping.get("eventStartFieldId") != null ) {
				this.eventStartFieldId = calendarMapping.get("eventStartFieldId").getAsString();
			}
			if( calendarMapping.get("eventEndFieldId") != null ) {
				this.eventEndFieldId = calendarMapping.get("eventEndFieldId").getAsString();
			}
		}
	}

	public String getEventTitleFieldId()	{
		return this.eventTitleFieldId;
	}
	public String getEventDescFieldId()	{
		return this.eventDescFieldId;
	}
	public String getEventStartFieldId()	{
		return this.eventStartFieldId;
	}
	public String getEventEndFieldId()	{
		return this.eventEndFieldId;
	}

    @Override
    public List<Control> getCellControls() {
        // Returns a new empty list on each call, so a caller adding to it does not change the
        // control.
        return new ArrayList<Control>();
    }

	public void setViewType(int nViewType) {
		this.currentViewType = nViewType;
	}

	public int getViewType() {
		return this.currentViewType;
	}

	public Calendar getSelectedTimeCalendar() {
		return selectedTimeCalendar;
	}

    @Override
    public boolean isSortable() {
        return false;
    }
}
