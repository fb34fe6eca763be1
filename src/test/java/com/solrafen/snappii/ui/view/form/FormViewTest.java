package com.solrafen.snappii.ui.view.form;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.values.SCalendarValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test drives the whole app through AppRunner on Robolectric's main looper. After every
 * dialog button the looper is idled, so the button's callback and any dialog it opens have run
 * before the next step.
 */
@RunWith(RobolectricTestRunner.class)
public class FormViewTest {

    @Test
    public void savingTheNewTaskFormAddsARowAndClearsTheForm() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
        View page = AppRunner.content(main);

        editText(page, "new-task-title").setText("Write report");
        editText(page, "new-task-hours").setText("3");
        pickDueDate(page);
        AppRunner.<View>control(page, "new-task-priority").performClick();
        idle();
        // The priority control opens an alert with the choices. One is picked by its visible text,
        // and the positive button confirms it.
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        textView(choices.getWindow().getDecorView(), "High").performClick();
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        saveButton(main).performClick();

        // Saving may finish after the click returns, so the table is polled. An empty select
        // counts as not saved yet.
        List<DatasourceItem> rows = AppRunner.waitFor(() -> {
            List<DatasourceItem> items = selectTasks();
            return items.isEmpty() ? null : items;
        });
        // Exactly one row: a repeated save, or a task already in the table, fails here.
        assertEquals(1, rows.size());
        DatasourceItem row = rows.get(0);
        assertEquals("Write report", row.getValues().get("Title").getTextValue());
        assertEquals("High", row.getValues().get("Priority").getTextValue());
        assertEquals("3", row.getValues().get("Hours").getTextValue());
        Calendar dueDate = ((SCalendarValue) row.getValues().get("DueDate")).getCalendar();
        // clear() drops the current seconds and milliseconds, so this is 17 May 2030 14:30:00.000
        // in the default zone, the same instant the pickers set.
        Calendar picked = Calendar.getInstance();
        picked.clear();
        picked.set(2030, Calendar.MAY, 17, 14, 30);
        assertEquals(picked.getTimeInMillis(), dueDate.getTimeInMillis());
        assertEquals("The task was saved.", AppRunner.waitFor(FormViewTest::latestMessage));
        // Clearing the form may lag the message, so the title is waited on before the hours are
        // read.
        AppRunner.waitFor(() -> editText(page, "new-task-title").getText().length() == 0);
        assertEquals("", editText(page, "new-task-hours").getText().toString());
    }

    @Test
    public void savingWithoutTheRequiredTitleStoresNothingAndSaysSo() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
        View page = AppRunner.content(main);
        // Due date and hours are filled but the title is never typed.
        pickDueDate(page);
        editText(page, "new-task-hours").setText("3");

        saveButton(main).performClick();

        assertEquals("Please fill all required fields", AppRunner.waitFor(FormViewTest::latestMessage));
        assertTrue(selectTasks().isEmpty());
    }

    @Test
    public void theCalculateButtonComputesItsFieldFromTheTypedValues() {
        TabBottomAppActivity main = AppRunner.start();
        AppRunner.openTab(main, "Inputs");
        // The Inputs tab's controls appear only after the tab has opened. Without this wait,
        // get(0) on an absent control would fail instead of retrying.
        EditText qty = AppRunner.waitFor(() -> AppRunner.control(AppRunner.content(main), "in-qty") == null ? null
                : editText(AppRunner.content(main), "in-qty"));
        qty.setText("7");
        // Runs a second of delayed main-looper work first, so the empty check below shows that
        // typing alone leaves in-manual empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView manual = AppRunner.views(AppRunner.control(AppRunner.content(main), "in-manual"), TextView.class).get(0);
        assertEquals("", manual.getText().toString());

        AppRunner.<View>control(AppRunner.content(main), "in-calc").performClick();

        // 7 typed into in-qty must give 8 only once in-calc is pressed.
        assertEquals("8", AppRunner.waitFor(() -> manual.getText().length() == 0 ? null : manual.getText().toString()));
    }

    /** Picks 17 May 2030, 14:30 in the due date's date and time pickers. */
    private static void pickDueDate(View page) {
        // Confirming the date picker opens the time picker. Each is the latest dialog once the
        // looper has idled.
        AppRunner.<View>control(page, "new-task-due").performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from 0, so MAY is 4.
        datePicker.updateDate(2030, Calendar.MAY, 17);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(14, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Runs the tasks due now, not those delayed into the future.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText editText(View page, String controlId) {
        return AppRunner.views(AppRunner.control(page, controlId), EditText.class).get(0);
    }

    private static View saveButton(TabBottomAppActivity main) {
        return AppRunner.waitFor(() -> textView(main.getWindow().getDecorView(), "Save"));
    }

    /**
     * Only views on screen match, so a hidden view with the same text is passed over. Null when
     * there is none, so the callers' waitFor keeps polling.
     */
    private static TextView textView(View root, String text) {
        for (TextView view : AppRunner.views(root, TextView.class)) {
            if (text.contentEquals(view.getText()) && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** The message of the alert on screen (the date and time pickers are alerts without one). */
    private static String latestMessage() {
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The pickers are alerts too, so an alert counts only while it shows a non-empty message.
        CharSequence message = alert != null && alert.isShowing() ? shadowOf(alert).getMessage() : null;
        return message != null && message.length() > 0 ? message.toString() : null;
    }

    private static List<DatasourceItem> selectTasks() throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        // Source 1 is where the new-task form's row lands.
        query.setDataSourceId(1);
        return DataSourceManager.getInstance().selectSync(query).getItems();
    }
}
