package com.solrafen.snappii.ui.view.chart;


import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.PieChartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SChartsViewTest {

    @Test
    public void theChartHasAColumnOfHoursForEachTask() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
        addTask("Write report", "3");
        addTask("Buy milk", "1.5");

        AppRunner.openTab(main, "Chart");

        ColumnChartData chart = AppRunner.waitFor(() -> {
            List<ColumnChartView> views = AppRunner.views(AppRunner.content(main), ColumnChartView.class);
            // the view starts with sample data, without axes
            return views.isEmpty() || views.get(0).getColumnChartData().getAxisXBottom() == null
                    ? null : views.get(0).getColumnChartData();
        });
        List<String> labels = new ArrayList<>();
        for (AxisValue value : chart.getAxisXBottom().getValues()) {
            // Labels are read as the chars the axis holds.
            labels.add(new String(value.getLabelAsChars()));
        }
        List<Float> hours = new ArrayList<>();
        for (Column column : chart.getColumns()) {
            // Each column holds one value, the task's hours.
            hours.add(column.getValues().get(0).getValue());
        }
        // Columns follow the order in which the tasks were added.
        assertEquals(Arrays.asList("Write report", "Buy milk"), labels);
        assertEquals(Arrays.asList(3f, 1.5f), hours);
        assertEquals("Hours", chart.getAxisYLeft().getName());
    }

    @Test
    public void thePieChartLabelsEachSliceAsItsSettingsSay() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
        addTask("Write report", "3");
        addTask("Buy milk", "1.5");

        AppRunner.openTab(main, "Tools");

        PieChartData pie = AppRunner.waitFor(() -> {
            List<PieChartView> views = AppRunner.views(AppRunner.content(main), PieChartView.class);
            // the view starts with sample data, without labels
            return views.isEmpty() || views.get(0).getPieChartData().getValues().stream().anyMatch(v -> v.getLabelAsChars() == null)
                    ? null : views.get(0).getPieChartData();
        });
        List<String> labels = new ArrayList<>();
        for (SliceValue slice : pie.getValues()) {
            labels.add(new String(slice.getLabelAsChars()));
        }
        // Each slice is that task's share of the 4.5 total hours: 3/4.5 = 66.67% and 1.5/4.5 =
        // 33.33%, with two decimals.
        assertEquals(Arrays.asList("Write report: 66.67%", "Buy milk: 33.33%"), labels);
        // The pie must also have labels switched on, not only label text set.
        assertTrue(pie.hasLabels());
    }

    @Test
    public void aSliceLabelKeepsTheDollarSignOfItsTitle() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
        addTask("Pay $5 fee", "1");

        AppRunner.openTab(main, "Tools");

        PieChartData pie = AppRunner.waitFor(() -> {
            List<PieChartView> views = AppRunner.views(AppRunner.content(main), PieChartView.class);
            // With a single task, only the first slice needs a label.
            return views.isEmpty() || views.get(0).getPieChartData().getValues().get(0).getLabelAsChars() == null
                    ? null : views.get(0).getPieChartData();
        });
        // A single task takes the whole pie, shown as "100%" with no decimals. The "$5" in the
        // title comes through unchanged.
        assertEquals("Pay $5 fee: 100%", new String(pie.getValues().get(0).getLabelAsChars()));
    }

    /**
     * Every chart task goes into data source 1 with High priority and the given hours.
     */
    private static void addTask(String title, String hours) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("Title", title);
        values.put("Priority", "High");
        values.put("Hours", hours);
        DataSourceManager.getInstance().add(1, values);
    }
}
