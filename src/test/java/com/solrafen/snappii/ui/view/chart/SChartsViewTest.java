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
import lecho.lib.hellocharts.view.ColumnChartView;

import static org.junit.Assert.assertEquals;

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
            return views.isEmpty() || views.get(0).getColumnChartData().getColumns().isEmpty()
                    ? null : views.get(0).getColumnChartData();
        });
        List<String> labels = new ArrayList<>();
        for (AxisValue value : chart.getAxisXBottom().getValues()) {
            labels.add(new String(value.getLabelAsChars()));
        }
        List<Float> hours = new ArrayList<>();
        for (Column column : chart.getColumns()) {
            hours.add(column.getValues().get(0).getValue());
        }
        assertEquals(Arrays.asList("Write report", "Buy milk"), labels);
        assertEquals(Arrays.asList(3f, 1.5f), hours);
        assertEquals("Hours", chart.getAxisYLeft().getName());
    }

    private static void addTask(String title, String hours) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("Title", title);
        values.put("Priority", "High");
        values.put("Hours", hours);
        DataSourceManager.getInstance().add(1, values);
    }
}
