/*
 * Converts datasource rows into calendar EventItems, using the title, description, start and end
 * field ids from a CalendarButton. Static helpers match EventItems back to rows by comparing the
 * event id with the row's primary key. Other helpers build the AND conditions on the start field
 * that bound a date range.
 */
package com.solrafen.snappii.ui.view.calendar;

import com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.CalendarButton;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.advanced.list.presenter.DataSourceDataProvider;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.values.SValue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EventItemTransformer {
    private final String titleField;
    private final String descField;
    private final String startTimeField;
    private final String endTimeField;

    public EventItemTransformer(CalendarButton model) {
        this.titleField = model.getEventTitleFieldId();
        this.descField = model.getEventDescFieldId();
        this.startTimeField = model.getEventStartFieldId();
        this.endTimeField = model.getEventEndFieldId();
    }

    /**
     * Returns null when the primary key is blank or the start is blank. The title, start and end
     * fields are read every time; the description is read only when configured.
     */
    public EventItem transform(DatasourceItem item) {
        EventItem eitem = null;

        final String key = item.getPrimaryKey();
        if(StringUtils.isNotBlank(key)) {

            final Map<String, SValue> values = item.getValues();

            final String title = values.get(titleField).getTextValue();

            String desc = "";
            // Without a description field, the description is empty.
            if(descField != null) {
                desc = values.get(descField).getTextValue();
            }

            final String startTimeStr = values.get(startTimeField).getTextValue();
            // a row with no end (a task saved from a form that sets only its start) ends at its start
            final String endTimeStr = StringUtils.defaultIfBlank(values.get(endTimeField).getTextValue(), startTimeStr);

            // The end defaults to the start, so in practice this only requires a start.
            if (StringUtils.isNotBlank(startTimeStr) && StringUtils.isNotBlank(endTimeStr)) {
                final long startMillis = DateTimeUtils.localStringToDate(startTimeStr,
                        "datetime").getTime();
                final long endMill = DateTimeUtils.localStringToDate(endTimeStr,
                        "datetime").getTime();
                eitem = new EventItem(title, desc, startMillis, endMill);
                // The primary key must be a decimal int; any other text throws
                // NumberFormatException.
                eitem.setId(Integer.parseInt(key));
            }
        }
        return eitem;
    }

    /**
     * Compares the id as a decimal string, so id 42 matches key "42" but not "042".
     */
    public static boolean isSameKey(DatasourceItem left, EventItem right) {
        return left != null && right != null && Long.toString(right.getId()).equals(left.getPrimaryKey());
    }

    /**
     * Linear scan returning the first matching row, or null if there is none.
     */
    public static DatasourceItem findItem(EventItem eventItem, DataSourceDataProvider provider) {
        for(DatasourceItem item: provider.getItems()) {
            if(isSameKey(item, eventItem)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Index of the first matching row, or -1 if there is none.
     */
    public static int findPosition(EventItem eventItem, DataSourceDataProvider provider) {
        final List<DatasourceItem> items = provider.getItems();
        for(int i = 0, isize = items.size(); i<isize; ++i) {
            final DatasourceItem item = items.get(i);
            if(isSameKey(item, eventItem)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a "start >= cal" condition, with the value formatted by formatLocalDateTimeToUTC; the
     * transformer is built only to read the start field id.
     */
    public static WhereItem getStartWhereItem(CalendarButton button, Calendar cal) {
        final EventItemTransformer transformer = new EventItemTransformer(button);
        final DataField field = new DataField();
        field.setId(transformer.startTimeField);
        field.setName(transformer.startTimeField);
        field.setFieldType("datetime");

        final Date date = cal.getTime();
        final String value = DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, date);

        return new WhereItem(field, AdvancedSearchCondition.GREATER_OR_EQUAL, value, "AND");
    }

    /**
     * Paired with getStartWhereItem, this selects rows whose start falls between the two
     * calendars, inclusive.
     */
    public static WhereItem getStopWhereItem(CalendarButton button, Calendar cal) {
        final EventItemTransformer transformer = new EventItemTransformer(button);
        final DataField field = new DataField();
        // the month's events are those that start in it (a row may have no end)
        field.setId(transformer.startTimeField);
        field.setName(transformer.startTimeField);
        field.setFieldType("datetime");

        final Date date = cal.getTime();
        final String value = DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, date);

        return new WhereItem(field, AdvancedSearchCondition.LESS_OR_EQUAL, value, "AND");
    }
}
