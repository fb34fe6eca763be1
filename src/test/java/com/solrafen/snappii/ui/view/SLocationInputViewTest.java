package com.solrafen.snappii.ui.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SLocationInputViewTest {

    @Test
    public void aPointPickedOnTheMapIsSavedWithTheNewTaskAndShownOnTheMapTab() throws Exception {
        // The device reports this place, which the map picker must open at.
        TabBottomAppActivity main = AppRunner.startAt(40.7128, -74.006);
        AppRunner.type(main, "new-task-title", "Survey site");
        AppRunner.<View>control(AppRunner.content(main), "new-task-due").performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time dialog follows only once the date's click has run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SLocationInputView input = AppRunner.control(AppRunner.content(main), "new-task-location");
        // Until the input is laid out, a click has no size to land in.
        AppRunner.waitFor(() -> input.getWidth() > 0);
        assertTrue(input.isEmpty());

        // the empty input opens the map at the device's location; a tap elsewhere moves the pin, Done brings it back
        input.performClick();
        ShadowActivity.IntentForResult request = AppRunner.waitFor(() -> shadowOf(main).getNextStartedActivityForResult());
        assertEquals(LocationInActivity.class.getName(), request.intent.getComponent().getClassName());
        LocationInActivity picker = Robolectric.buildActivity(LocationInActivity.class, request.intent).setup().get();
        MapView pickerMap = AppRunner.views(picker.getWindow().getDecorView(), MapView.class).get(0);
        LatLng target = AppRunner.waitFor(() -> map(pickerMap).getCameraPosition().target);
        assertEquals(40.7128, target.latitude, 1e-6);
        assertEquals(-74.006, target.longitude, 1e-6);
        // A quarter of the way in is away from the centre, which is the device's place.
        Point point = new Point(pickerMap.getWidth() / 4, pickerMap.getHeight() / 4);
        // The expected point comes from the same projection as the tap, so it must match to 1e-9.
        LatLng picked = map(pickerMap).getProjection().fromScreenLocation(point);
        tap(pickerMap, point);
        AppRunner.pressAction(picker, "Done");
        // The picker's result is read only once it is finishing.
        AppRunner.waitFor(picker::isFinishing);
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(picked.latitude, input.getValue().getLatitude(), 1e-9);
        assertEquals(picked.longitude, input.getValue().getLongitude(), 1e-9);

        AppRunner.waitFor(() -> AppRunner.textView(main.getWindow().getDecorView(), "Save")).performClick();
        String[] stored = AppRunner.waitFor(() -> {
            List<DatasourceItem> rows = tasks();
            // The location is stored as "latitude,longitude" text.
            return rows.isEmpty() ? null : rows.get(0).getValues().get("Location").getTextValue().split(",");
        });
        // Stored as text, the coordinates are checked to 1e-6 rather than 1e-9.
        assertEquals(picked.latitude, Double.parseDouble(stored[0]), 1e-6);
        assertEquals(picked.longitude, Double.parseDouble(stored[1]), 1e-6);

        // on the Map tab, a tap at the point hits the task's marker, which shows its annotation
        AppRunner.openTab(main, "Map");
        MapView tasksMap = AppRunner.waitFor(() -> AppRunner.views(AppRunner.content(main), MapView.class).stream()
                .filter(view -> view.getWidth() > 0 && map(view) != null).findFirst().orElse(null));
        // the tab loads its markers on its own thread, so the tap is made again until the marker is there
        AppRunner.waitFor(() -> {
            tap(tasksMap, map(tasksMap).getProjection().toScreenLocation(picked));
            return AppRunner.textView(AppRunner.content(main), "Survey site");
        });
    }

    /** The map the view hands to its callback. */
    private static GoogleMap map(MapView view) {
        // A one-element array lets the callback set a value the lambda can't assign as a local.
        // The result is null if the map was not ready after idling.
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(ready -> map[0] = ready);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static void tap(View view, Point point) {
        long now = SystemClock.uptimeMillis();
        // A tap is a down and an up at one point, 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    private static List<DatasourceItem> tasks() throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        // Data source 1 is read back for the saved task.
        query.setDataSourceId(1);
        return DataSourceManager.getInstance().selectSync(query).getItems();
    }
}
