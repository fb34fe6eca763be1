package com.solrafen.snappii.ui.view.advanced.list;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.ui.view.SAddressInputView;
import com.solrafen.snappii.ui.view.SLocationInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.solrafen.snappii.AppRunner.cell;
import static com.solrafen.snappii.AppRunner.textView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvancedListTest {

    @Test
    public void theTasksTabListsTheRowsAndOpensARowsDetail() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
        // Rows go straight into data source 1, in the timestamp form it keeps.
        addTask("Write report", "2030-05-17T14:30:00.0000000+0000", "High", "3");
        addTask("Buy milk", "2030-05-18T09:00:00.0000000+0000", "Low", "1");

        AppRunner.openTab(main, "Tasks");
        View report = AppRunner.waitFor(() -> cell(main, "Write report"));
        assertNotNull(cell(main, "Buy milk"));

        report.performClick();

        View detail = AppRunner.waitFor(() -> AppRunner.control(AppRunner.content(main), "tasks-detail-priority"));
        assertEquals("High", ((TextView) detail).getText().toString());
        assertEquals("3", AppRunner.<TextView>control(AppRunner.content(main), "tasks-detail-hours").getText().toString());
        assertEquals("Write report", AppRunner.<TextView>control(AppRunner.content(main), "tasks-detail-title").getText().toString());
    }

    @Test
    public void theListsEditModeUpdatesAndDeletesRows() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
        addTask("Write report", "2030-05-17T14:30:00.0000000+0000", "High", "3");
        addTask("Buy milk", "2030-05-18T09:00:00.0000000+0000", "Low", "1");
        AppRunner.openTab(main, "Tasks");
        AppRunner.waitFor(() -> cell(main, "Write report"));

        textView(AppRunner.content(main), "Edit").performClick();
        // Edit mode redraws the rows on the looper, and only then do they carry edit buttons.
        idle();
        cell(main, "Write report").findViewById(R.id.edit_button).performClick();
        // The edit form opens with the row's current title in its field.
        TextView title = AppRunner.waitFor(() -> textView(AppRunner.content(main), "Write report"));
        title.setText("Write the report");
        AppRunner.waitFor(() -> textView(main.getWindow().getDecorView(), "Save")).performClick();

        AppRunner.waitFor(() -> cell(main, "Write the report"));
        // The title changed in place: the row count is the same and the order is kept.
        assertEquals(Arrays.asList("Write the report", "Buy milk"), storedTitles());

        textView(AppRunner.content(main), "Edit").performClick();
        idle();
        cell(main, "Buy milk").findViewById(R.id.delete_button).performClick();
        idle();
        // Deleting asks first, and this confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppRunner.waitFor(() -> cell(main, "Buy milk") == null);
        // Storage may lag the list, so the query is repeated until one row is left.
        assertEquals(Arrays.asList("Write the report"), AppRunner.waitFor(() -> {
            List<String> titles = storedTitles();
            return titles.size() == 1 ? titles : null;
        }));
    }

    @Test
    public void theAdvancedSearchLeavesOnlyTheMatchingRows() throws Exception {
        TabBottomAppActivity main = threeTasks();

        // Condition 3 with "report" leaves only Write report.
        View dialog = advancedSearch(main, 3);
        AppRunner.views(dialog, EditText.class).get(0).setText("report");
        dialog.findViewById(R.id.search).performClick();

        AppRunner.waitFor(() -> cell(main, "Buy milk") == null);
        assertNotNull(cell(main, "Write report"));
        assertNull(cell(main, "Call Bob"));
    }

    @Test
    public void anAdvancedSearchConditionWithoutItsTextIsRefused() throws Exception {
        TabBottomAppActivity main = threeTasks();

        // Condition 1 is given no text and must be refused.
        View dialog = advancedSearch(main, 1);
        dialog.findViewById(R.id.search).performClick();
        idle();

        assertEquals("Please fill all required fields",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        DialogFragment search = (DialogFragment) main.getFragmentManager().findFragmentByTag("advanced_search");
        // After the refusal the search dialog stays open for the text.
        assertTrue(search.getDialog().isShowing());
    }

    @Test
    public void theLocationSearchFindsTheTasksWithinTheDistanceInTheUnitsChosenInSettings() throws Exception {
        // The device is at 40,-74, the place the picker returns when Done is pressed without a
        // tap.
        TabBottomAppActivity main = AppRunner.startAt(40.0, -74.0);
        // 2 km (1.2 miles) and 4 km (2.5 miles) north of the device
        addTask("Near", "2030-05-17T14:30:00.0000000+0000", "Low", "1", "40.018,-74.0");
        addTask("Far", "2030-05-18T09:00:00.0000000+0000", "Low", "1", "40.036,-74.0");
        AppRunner.openTab(main, "Tasks");
        AppRunner.waitFor(() -> cell(main, "Far"));

        // within 3 of the device's place, in kilometers (the app's first units)
        View dialog = openAdvancedSearch(main);
        Spinner location = lastSpinner(dialog);
        // Position 2 is the distance condition, checked by its text next.
        location.setSelection(2);
        idle();
        assertEquals("within X kilometers", ((TextView) location.getSelectedView()).getText().toString());
        AppRunner.views(dialog, EditText.class).stream()
                .filter(text -> text.getInputType() == InputType.TYPE_CLASS_NUMBER).findFirst().get().setText("3");
        AppRunner.views(dialog, SLocationInputView.class).get(0).performClick();
        ShadowActivity.IntentForResult pick = AppRunner.waitFor(() -> shadowOf(main).getNextStartedActivityForResult());
        LocationInActivity picker = Robolectric.buildActivity(LocationInActivity.class, pick.intent).setup().get();
        AppRunner.pressAction(picker, "Done");
        AppRunner.waitFor(picker::isFinishing);
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        dialog.findViewById(R.id.search).performClick();
        // Far lies 4 km out, past 3 km, while Near at 2 km stays.
        AppRunner.waitFor(() -> cell(main, "Far") == null);
        assertNotNull(cell(main, "Near"));

        // Miles in Settings: the same search reaches 3 miles
        SettingsActivity settings = AppRunner.openSettings(main);
        ((RadioButton) settings.findViewById(R.id.settings_miles)).setChecked(true);
        // The dialog is opened again after Settings closes, and the units change under the same
        // position.
        settings.finish();
        dialog = openAdvancedSearch(main);
        // The same condition now reads miles, and the distance of 3 is kept.
        assertEquals("within X miles", ((TextView) lastSpinner(dialog).getSelectedView()).getText().toString());
        dialog.findViewById(R.id.search).performClick();
        // 3 miles is about 4.8 km, so Far (2.5 miles) comes back.
        AppRunner.waitFor(() -> cell(main, "Far"));
        assertNotNull(cell(main, "Near"));
    }

    @Test
    public void anAddressIsSavedPickedIntoTheAddressInputAndEdited() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
        AppRunner.openTab(main, "Places");

        openAddresses(main).findViewById(R.id.addToolbarButton).performClick();
        type(main, "addr-line1", "1 Main St");
        type(main, "addr-city", "Springfield");
        textView(main.getWindow().getDecorView(), "Save").performClick();
        // Tapping the saved row picks it into the Places address input.
        AppRunner.waitFor(() -> cell(main, "1 Main St")).performClick();

        assertEquals("1 Main St, Springfield", AppRunner.waitFor(() -> {
            SAddressInputView input = AppRunner.control(AppRunner.content(main), "places-address");
            // Returns null until the input shows the picked address, joined with a comma.
            return input == null || input.getText().length() == 0 ? null : input.getText().toString();
        }));

        View list = openAddresses(main);
        AppRunner.waitFor(() -> cell(main, "1 Main St"));
        textView(list, "Edit").performClick();
        idle();
        cell(main, "1 Main St").findViewById(R.id.edit_button).performClick();
        type(main, "addr-line1", "2 Main St");
        textView(main.getWindow().getDecorView(), "Save").performClick();

        AppRunner.waitFor(() -> cell(main, "2 Main St"));
        SelectDataQuery query = new SelectDataQuery();
        // These are the rows of data source -4, where the saved address is read back. One row
        // shows the edit updated the address instead of adding one.
        query.setDataSourceId(-4);
        List<DatasourceItem> rows = DataSourceManager.getInstance().selectSync(query).getItems();
        assertEquals(1, rows.size());
        assertEquals("2 Main St", rows.get(0).getRawValues().get("Line1"));
        assertEquals("Springfield", rows.get(0).getRawValues().get("City"));
    }

    /** Taps the address input, which opens the list of the saved addresses. */
    private static View openAddresses(TabBottomAppActivity main) {
        AppRunner.<View>waitFor(() -> AppRunner.control(AppRunner.content(main), "places-address")).performClick();
        return AppRunner.waitFor(() -> AppRunner.control(AppRunner.content(main), "places-address_address_list"));
    }

    private static void type(TabBottomAppActivity main, String controlId, String text) {
        View input = AppRunner.waitFor(() -> AppRunner.control(AppRunner.content(main), controlId));
        AppRunner.views(input, EditText.class).get(0).setText(text);
        // Runs the main looper a second ahead, so work delayed after typing is done before the
        // next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static TabBottomAppActivity threeTasks() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
        addTask("Write report", "2030-05-17T14:30:00.0000000+0000", "High", "3");
        addTask("Buy milk", "2030-05-18T09:00:00.0000000+0000", "Low", "1");
        addTask("Call Bob", "2030-05-19T09:00:00.0000000+0000", "Low", "1");
        AppRunner.openTab(main, "Tasks");
        AppRunner.waitFor(() -> cell(main, "Call Bob"));
        return main;
    }

    /** Opens the list's advanced search and picks the Title's condition (its place in the dialog's list). */
    private static View advancedSearch(TabBottomAppActivity main, int titleCondition) {
        View dialog = openAdvancedSearch(main);
        // The first spinner is the Title's condition.
        AppRunner.views(dialog, Spinner.class).get(0).setSelection(titleCondition);
        idle();
        return dialog;
    }

    private static View openAdvancedSearch(TabBottomAppActivity main) {
        AppRunner.content(main).findViewById(R.id.advancedSearchToolbarButton).performClick();
        DialogFragment search = AppRunner.waitFor(() -> {
            DialogFragment shown = (DialogFragment) main.getFragmentManager().findFragmentByTag("advanced_search");
            // The fragment alone is not enough: its dialog must also exist and be showing.
            return shown != null && shown.getDialog() != null && shown.getDialog().isShowing() ? shown : null;
        });
        View dialog = search.getDialog().getWindow().getDecorView();
        // The dialog's spinners appear after it shows, and callers pick from them.
        AppRunner.waitFor(() -> AppRunner.views(dialog, Spinner.class).isEmpty() ? null : true);
        return dialog;
    }

    /** The condition of the last searchable field, the Location. */
    private static Spinner lastSpinner(View dialog) {
        List<Spinner> spinners = AppRunner.views(dialog, Spinner.class);
        // The location spinner is last of the searchable fields.
        return spinners.get(spinners.size() - 1);
    }

    private static void addTask(String title, String due, String priority, String hours) throws Exception {
        // These tasks are stored with an empty location.
        addTask(title, due, priority, hours, "");
    }

    private static void addTask(String title, String due, String priority, String hours, String location) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("Location", location);
        values.put("Title", title);
        values.put("DueDate", due);
        values.put("Priority", priority);
        values.put("Hours", hours);
        DataSourceManager.getInstance().add(1, values);
    }

    private static List<String> storedTitles() throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(1);
        List<String> titles = new ArrayList<>();
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
            titles.add(item.getValues().get("Title").getTextValue());
        }
        return titles;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
