package com.solrafen.snappii.ui.view.calendar;

import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.calendar.CalendarView;
import com.solrafen.snappii.calendar.MonthDayViewImpl;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.DateTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SCalendarViewTest {

    @Test
    public void theCalendarShowsEachTaskOnItsDueDate() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
        addTask("Write report", dayOfThisMonth(15, 14));
        addTask("Buy milk", dayOfThisMonth(20, 9));

        AppRunner.openTab(main, "Calendar");

        assertShownOn(main, 15, "Write report");
        assertShownOn(main, 20, "Buy milk");
    }

    /** Taps the day in this month's page and reads the agenda: the title comes under that day's heading. */
    private static void assertShownOn(TabBottomAppActivity main, int day, String title) {
        AppRunner.waitFor(() -> dayCell(main, day)).performClick();
        String heading = DateUtils.formatDateTime(main, dayOfThisMonth(day, 0).getTimeInMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        String nextHeading = DateUtils.formatDateTime(main, dayOfThisMonth(day + 1, 0).getTimeInMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        List<String> agenda = AppRunner.waitFor(() -> {
            List<String> texts = agendaTexts(main);
            return texts.contains(heading) && texts.contains(title) ? texts : null;
        });
        int at = agenda.indexOf(title);
        assertTrue(agenda.toString(), agenda.indexOf(heading) < at);
        assertTrue(agenda.toString(), !agenda.contains(nextHeading) || at < agenda.indexOf(nextHeading));
    }

    private static View dayCell(TabBottomAppActivity main, int day) {
        String month = new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(dayOfThisMonth(1, 0).getTime());
        for (CalendarView page : AppRunner.views(AppRunner.content(main), CalendarView.class)) {
            if (month.contentEquals(((TextView) ((ViewGroup) page.getParent()).getChildAt(0)).getText())) {
                for (MonthDayViewImpl cell : AppRunner.views(page, MonthDayViewImpl.class)) {
                    if (String.valueOf(day).contentEquals(cell.getText())) {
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

    private static Calendar dayOfThisMonth(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static void addTask(String title, Calendar due) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("Title", title);
        values.put("DueDate", DateTimeUtils.formatLocalDateTimeToUTC("datetime", due.getTime()));
        values.put("Priority", "High");
        values.put("Hours", "1");
        DataSourceManager.getInstance().add(1, values);
    }
}
