package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.advanced.list.view.ItemCellView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GetDirectionsButtonListenerTest {

    @Test
    public void directionsGoFromTheDeviceToTheRowsLocation() throws Exception {
        // startAt sets the device's position; these coordinates become saddr.
        TabBottomAppActivity main = AppRunner.startAt(40.7128, -74.006);
        // The location is stored as "lat,lng" text and comes back unchanged as daddr.
        addTask("Write report", "51.5074,-0.1278");

        tapDirections(main, "Write report");

        Intent intent = AppRunner.waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // saddr is the device and daddr is the row, each written as "lat,lng" exactly as given.
        assertEquals("http://maps.google.com/maps?saddr=40.7128,-74.006&daddr=51.5074,-0.1278", intent.getDataString());
    }

    @Test
    public void aRowWithoutALocationIsCorrupted() throws Exception {
        TabBottomAppActivity main = AppRunner.startAt(40.7128, -74.006);
        // An empty location gives the same toast as having no device fix.
        addTask("Buy milk", "");
        tapDirections(main, "Buy milk");
        assertEquals("Location corrupted or wrong, please verify", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutADeviceFixTheLocationIsCorrupted() throws Exception {
        // start() without coordinates leaves the device with no fix.
        TabBottomAppActivity main = AppRunner.start();
        addTask("Write report", "51.5074,-0.1278");
        tapDirections(main, "Write report");
        assertEquals("Location corrupted or wrong, please verify", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the row's detail on the Tasks tab and taps its Directions button. */
    private static void tapDirections(TabBottomAppActivity main, String title) {
        AppRunner.openTab(main, "Tasks");
        AppRunner.waitFor(() -> cell(main, title)).performClick();
        AppRunner.<View>waitFor(() -> AppRunner.control(AppRunner.content(main), "tasks-directions")).performClick();
        // Runs the main looper's pending tasks, so the toast or the started activity exists before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View cell(TabBottomAppActivity main, String text) {
        // A cell that is not shown is skipped even if its text matches.
        for (ItemCellView cell : AppRunner.views(AppRunner.content(main), ItemCellView.class)) {
            for (TextView view : AppRunner.views(cell, TextView.class)) {
                if (cell.isShown() && text.contentEquals(view.getText())) {
                    return cell;
                }
            }
        }
        // Returning null keeps waitFor going until the row's cell is shown.
        return null;
    }

    private static void addTask(String title, String location) throws Exception {
        // The row is added through the data layer, not the form, with its fields keyed by column
        // name.
        DataSourceManager.getInstance().add(1, ImmutableMap.of("Title", title, "Location", location));
    }
}
