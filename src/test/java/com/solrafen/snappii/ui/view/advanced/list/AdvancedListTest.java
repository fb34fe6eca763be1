package com.solrafen.snappii.ui.view.advanced.list;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.solrafen.snappii.AppRunner.cell;
import static com.solrafen.snappii.AppRunner.textView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvancedListTest {

    @Test
    public void theTasksTabListsTheRowsAndOpensARowsDetail() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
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
        idle();
        cell(main, "Write report").findViewById(R.id.edit_button).performClick();
        TextView title = AppRunner.waitFor(() -> textView(AppRunner.content(main), "Write report"));
        title.setText("Write the report");
        AppRunner.waitFor(() -> textView(main.getWindow().getDecorView(), "Save")).performClick();

        AppRunner.waitFor(() -> cell(main, "Write the report"));
        assertEquals(Arrays.asList("Write the report", "Buy milk"), storedTitles());

        textView(AppRunner.content(main), "Edit").performClick();
        idle();
        cell(main, "Buy milk").findViewById(R.id.delete_button).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppRunner.waitFor(() -> cell(main, "Buy milk") == null);
        assertEquals(Arrays.asList("Write the report"), AppRunner.waitFor(() -> {
            List<String> titles = storedTitles();
            return titles.size() == 1 ? titles : null;
        }));
    }

    private static void addTask(String title, String due, String priority, String hours) throws Exception {
        Map<String, String> values = new HashMap<>();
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
