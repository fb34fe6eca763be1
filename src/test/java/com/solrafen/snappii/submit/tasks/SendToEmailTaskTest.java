package com.solrafen.snappii.submit.tasks;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SLocationInputView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The submit JSON of a form's values (SValueToJsonFactory and its serializers) as the "email" action sends it to
 * the request processor: the bundled New Task form filled through its inputs, with a table value added.
 */
@RunWith(RobolectricTestRunner.class)
public class SendToEmailTaskTest {

    /**
     * Receives the form the task sends.
     */
    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();

    @Test
    public void sendsEveryValueOfTheFormInTheShapeOfItsKind() throws Exception {
        // The app opens on the New Task form, so its inputs are filled in place.
        View content = AppRunner.content(AppRunner.start());
        type(content, "new-task-title", "Write report");
        type(content, "new-task-hours", "2.5");
        AppRunner.<View>control(content, "new-task-due").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MAY is month 4, counted from 0.
        date.updateDate(2030, Calendar.MAY, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker opens only after the date is confirmed.
        TimePickerDialog time = AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog
                ? (TimePickerDialog) ShadowDialog.getLatestDialog() : null);
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chosen date and time reach the input only once the dialog has closed.
        AppRunner.waitFor(() -> !time.isShowing());
        // Fed to the location input as if the location picker had returned with these extras.
        SBundle picked = new SBundle("new-task-location");
        picked.setResultCode(Activity.RESULT_OK);
        picked.setData(new Intent().putExtra("latitude", 40.5).putExtra("longitude", -74.25)
                .putExtra("address", "1 Main St"));
        AppRunner.<SLocationInputView>control(content, "new-task-location").onActivityResult(picked);
        // the inputs hand their values to the form once typing pauses
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SFormValue formValue = AppRunner.views(content, FormView.class).get(0).getValue();
        // The table value is added straight to the form value, not through an input.
        formValue.addControlValue(table("new-task-items", "item-name", "Nails", "item-note"));

        UniversalForm form = SnappiiApplication.getConfig().getControlById("new-task");
        SendToEmailTask task = new SendToEmailTask(form, new FormAction(FormAction.ACTION_TYPE_EMAIL), formValue,
                FormSubmitTaskRecord.UserChosenReportType.PDF, SubmitUtils.getSubmitInfo());
        // run() executes the task on the test thread, so its result is known when it returns.
        task.run();

        assertTrue(task.isSuccessfullyFinished());
        assertEquals(1, stub.server.submittedForms().size());
        JsonObject sent = new JsonParser().parse(stub.server.submittedForms().get(0).data).getAsJsonObject();
        assertEquals("new-task", sent.get("controlId").getAsString());
        assertEquals(json("{'controlId':'new-task-title','name':'Title','value':'Write report'}"), value(sent, "new-task-title"));
        assertEquals(json("{'controlId':'new-task-hours','name':'Hours','value':'2.5'}"), value(sent, "new-task-hours"));
        // Priority is never set here; the form sends its default.
        assertEquals(json("{'controlId':'new-task-priority','name':'Priority','value':'Medium'}"), value(sent, "new-task-priority"));
        // Coordinates go as strings, not as JSON numbers.
        assertEquals(json("{'controlId':'new-task-location','name':'Location','value':"
                + "{'address':'1 Main St','latitude':'40.5','longitude':'-74.25','mapImage':''}}"), value(sent, "new-task-location"));
        // The row's empty item-note is left out.
        assertEquals(json("{'controlId':'new-task-items','values':[{'row':[{'controlId':'item-name','value':'Nails'}]}]}"),
                value(sent, "new-task-items"));
        // the date goes as the app shows it, in the device's format
        JsonObject due = value(sent, "new-task-due");
        // Parsed back, because the text depends on the device's date format.
        Date sentDate = DateTimeUtils.localStringToDate(due.get("value").getAsString(), "datetime");
        Calendar expected = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the dates can compare equal.
        expected.clear();
        expected.set(2030, Calendar.MAY, 1, 9, 30);
        assertEquals(expected.getTime(), sentDate);
        assertEquals("Due date", due.get("name").getAsString());
    }

    private static void type(View content, String controlId, String text) {
        AppRunner.views(AppRunner.<View>control(content, controlId), EditText.class).get(0).setText(text);
    }

    /** A table of one row: a filled value and an empty one (empty values of a row are not sent). */
    private static STableInputValue table(String tableId, String filledId, String text, String emptyId) {
        SFormValue row = new SFormValue(tableId);
        SValue filled = new SValue(filledId);
        filled.setTextValue(text);
        row.addControlValue(filled);
        SValue empty = new SValue(emptyId);
        empty.setEmpty(true);
        row.addControlValue(empty);
        STableInputValue table = new STableInputValue(tableId);
        table.add(row);
        return table;
    }

    private static JsonObject value(JsonObject form, String controlId) {
        JsonArray values = form.getAsJsonArray("values");
        for (JsonElement value : values) {
            if (controlId.equals(value.getAsJsonObject().get("controlId").getAsString())) {
                return value.getAsJsonObject();
            }
        }
        // Fails naming the control and the whole sent form.
        throw new AssertionError(controlId + " not sent in " + form);
    }

    private static JsonElement json(String text) {
        // Single quotes become double ones, so expected JSON needs no escapes.
        return new JsonParser().parse(text.replace('\'', '"'));
    }
}
