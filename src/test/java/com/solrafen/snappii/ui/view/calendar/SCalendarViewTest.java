package com.solrafen.snappii.ui.view.calendar;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.calendar.CalendarView;
import com.solrafen.snappii.calendar.MonthDayViewImpl;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.values.SCalendarValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SCalendarViewTest {

    @Test
    public void theCalendarShowsEachTaskOnItsDueDate() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
        addTask("Write report", day(0, 15, 14));
        addTask("Buy milk", day(0, 20, 9));

        AppRunner.openTab(main, "Calendar");

        assertShownOn(main, day(0, 15, 0), "Write report");
        assertShownOn(main, day(0, 20, 0), "Buy milk");
    }

    @Test
    public void tappingAnEventOpensItsRowLongPressingADayOpensANewEntryForItAndLongPressingTheEventEditsIt() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
        // next month's days all come after today
        addTask("Write report", day(1, 15, 14), day(1, 15, 16));
        AppRunner.openTab(main, "Calendar");
        CalendarViewPager pager = AppRunner.waitFor(() -> {
            List<CalendarViewPager> pagers = AppRunner.views(AppRunner.content(main), CalendarViewPager.class);
            return pagers.isEmpty() ? null : pagers.get(0);
        });
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        assertShownOn(main, day(1, 15, 0), "Write report");

        agendaRow(main, "Write report", 0).performClick();
        TextView title = AppRunner.waitFor(() -> AppRunner.control(AppRunner.content(main), "calendar-detail-title"));
        assertEquals("Write report", title.getText().toString());
        main.onBackPressed();

        // the day after has no event: a long press on it opens a new entry at that day, whose times are picked
        String nextDay = DateUtils.formatDateTime(main, day(1, 16, 0).getTimeInMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        AppRunner.waitFor(() -> dayCell(main, day(1, 16, 0))).performClick();
        AppRunner.waitFor(() -> agendaRow(main, nextDay, 1)).performLongClick();
        AlertDialog entry = (AlertDialog) AppRunner.waitFor(ShadowDialog::getLatestDialog);
        ((EditText) entry.findViewById(R.id.event_title)).setText("Call Anna");
        pickTime(entry, R.id.time_picker_start, 10, 0);
        pickTime(entry, R.id.time_picker_end, 11, 30);
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        DatasourceItem added = AppRunner.waitFor(() -> storedTask("Call Anna"));
        Calendar end = day(1, 16, 11);
        end.set(Calendar.MINUTE, 30);
        assertEquals(day(1, 16, 10).getTimeInMillis(), stored(added, "DueDate"));
        assertEquals(end.getTimeInMillis(), stored(added, "EndDate"));

        // a long press on the event edits it: its dialog shows the event's start and end;
        // an end picked before the start moves the start, and the dialog saves what it shows
        AppRunner.waitFor(() -> agendaRow(main, "Write report", 0)).performLongClick();
        AppRunner.waitFor(ShadowDialog::getLatestDialog).findViewById(R.id.edit_action_button).performClick();
        AlertDialog edit = (AlertDialog) AppRunner.waitFor(ShadowDialog::getLatestDialog);
        TextView start = edit.findViewById(R.id.time_picker_start);
        assertEquals("02:00 PM", start.getText().toString());
        assertEquals("04:00 PM", ((TextView) edit.findViewById(R.id.time_picker_end)).getText().toString());
        pickTime(edit, R.id.time_picker_end, 13, 0);
        assertEquals("01:00 PM", start.getText().toString());
        pickTime(edit, R.id.time_picker_end, 15, 30);
        assertEquals("01:00 PM", start.getText().toString());
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Calendar editedEnd = day(1, 15, 15);
        editedEnd.set(Calendar.MINUTE, 30);
        DatasourceItem edited = AppRunner.waitFor(() -> {
            DatasourceItem row = storedTask("Write report");
            return stored(row, "EndDate") == editedEnd.getTimeInMillis() ? row : null;
        });
        assertEquals(day(1, 15, 13).getTimeInMillis(), stored(edited, "DueDate"));
    }

    private static void pickTime(AlertDialog dialog, int timeView, int hour, int minute) {
        dialog.findViewById(timeView).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> !picker.isShowing());
    }

    private static long stored(DatasourceItem item, String field) {
        return ((SCalendarValue) item.getValues().get(field)).getCalendar().getTimeInMillis();
    }

    /** The agenda's row with the text, or the one so many rows after it. */
    private static View agendaRow(TabBottomAppActivity main, String text, int after) {
        for (CustomAgendaView agenda : AppRunner.views(AppRunner.content(main), CustomAgendaView.class)) {
            for (int i = 0; i < agenda.getChildCount(); i++) {
                for (TextView view : AppRunner.views(agenda.getChildAt(i), TextView.class)) {
                    if (view.isShown() && text.contentEquals(view.getText())) {
                        return agenda.getChildAt(i + after);
                    }
                }
            }
        }
        return null;
    }

    private static DatasourceItem storedTask(String title) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(1);
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
            if (title.equals(item.getValues().get("Title").getTextValue())) {
                return item;
            }
        }
        return null;
    }

    /** Taps the day in its month's page and reads the agenda: the title comes under that day's heading. */
    private static void assertShownOn(TabBottomAppActivity main, Calendar day, String title) {
        AppRunner.waitFor(() -> dayCell(main, day)).performClick();
        String heading = DateUtils.formatDateTime(main, day.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        String nextHeading = DateUtils.formatDateTime(main, next.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        List<String> agenda = AppRunner.waitFor(() -> {
            List<String> texts = agendaTexts(main);
            return texts.contains(heading) && texts.contains(title) ? texts : null;
        });
        int at = agenda.indexOf(title);
        assertTrue(agenda.toString(), agenda.indexOf(heading) < at);
        assertTrue(agenda.toString(), !agenda.contains(nextHeading) || at < agenda.indexOf(nextHeading));
    }

    private static View dayCell(TabBottomAppActivity main, Calendar day) {
        String month = new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(day.getTime());
        for (CalendarView page : AppRunner.views(AppRunner.content(main), CalendarView.class)) {
            if (month.contentEquals(((TextView) ((ViewGroup) page.getParent()).getChildAt(0)).getText())) {
                for (MonthDayViewImpl cell : AppRunner.views(page, MonthDayViewImpl.class)) {
                    if (String.valueOf(day.get(Calendar.DAY_OF_MONTH)).contentEquals(cell.getText())) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    private static List<String> agendaTexts(TabBottomAppActivity main) {
        List<String> texts = new ArrayList<>();
        for (CustomAgendaView agenda : AppRunner.views(AppRunner.content(main), CustomAgendaView.class)) {
            for (TextView view : AppRunner.views(agenda, TextView.class)) {
                if (view.isShown()) {
                    texts.add(view.getText().toString());
                }
            }
        }
        return texts;
    }

    /** The day of this month, or of the month so many months ahead, at the hour. */
    private static Calendar day(int monthsAhead, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, monthsAhead);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** A task as New Task saves it: a due date and no end. */
    private static void addTask(String title, Calendar due) throws Exception {
        addTask(title, due, null);
    }

    private static void addTask(String title, Calendar due, Calendar end) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("Title", title);
        values.put("DueDate", DateTimeUtils.formatLocalDateTimeToUTC("datetime", due.getTime()));
        if (end != null) {
            values.put("EndDate", DateTimeUtils.formatLocalDateTimeToUTC("datetime", end.getTime()));
        }
        values.put("Priority", "High");
        values.put("Hours", "1");
        DataSourceManager.getInstance().add(1, values);
    }
}
