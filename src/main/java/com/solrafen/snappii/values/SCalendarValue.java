/*
 * Date and time value held as a Calendar and converted to and from local text by DateTimeUtils,
 * using the value's DataType format, which is DATETIME unless set. Copies share the Calendar
 * instance. Equality and hashing add only the calendar to the base comparison.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SCalendarValue extends SValue {

    private static final long serialVersionUID = 1404995303733324210L;
    private Calendar calendar;
    private DataType format = DataType.DATETIME;

    public SCalendarValue() {
        super();
    }

    public SCalendarValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SCalendarValue newValue) {
        super.copyTo(newValue);
        newValue.format = this.format;
        // The Calendar reference is shared, so changing it through a clone changes the source too.
        newValue.calendar = this.calendar;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public DataType getFormat() {
        return format;
    }

    public void setFormat(DataType format) {
        this.format = format;
    }

    public SCalendarValue clone(String controlId) {
        SCalendarValue newValue = new SCalendarValue();
        copyTo(newValue);
        newValue.setControlId(controlId);
        return newValue;
    }

    @Override
    public String getTextValue() {
        // Text is empty when the value is flagged empty or has no calendar, even if the other is
        // set.
        String value = "";
        Calendar calendar = getCalendar();
        if (!isEmpty() && calendar != null) {
            value = DateTimeUtils.convertDateToLocalString(calendar.getTime(), getFormat());
        }
        return value;
    }

    @Override
    public void setTextValue(String textValue) {
        // Blank input clears the calendar. The parse format comes from the value's DataType, so
        // the format has to be set before the text.
        if (StringUtils.isNotBlank(textValue)) {
            Date date = DateTimeUtils.localStringToDate(textValue, DateTimeUtils.convertDateTypeToDataFieldType(getFormat()));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            setCalendar(calendar);
        } else {
            setCalendar(null);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SCalendarValue)) return false;
        if (!super.equals(o)) return false;
        SCalendarValue that = (SCalendarValue) o;
        // Format is not compared here, nor hashed below, so two values differing only in format
        // are equal.
        if (calendar != null ? !calendar.equals(that.calendar) : that.calendar != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (calendar != null ? calendar.hashCode() : 0);
        return result;
    }

    public static SCalendarValue createEmpty() {
        SCalendarValue result = new SCalendarValue();
        result.setEmpty(true);
        return result;
    }
}
