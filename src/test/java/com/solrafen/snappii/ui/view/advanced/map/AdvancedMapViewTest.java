package com.solrafen.snappii.ui.view.advanced.map;


import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.values.SFormValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AdvancedMapViewTest {

    @Test
    public void eachLocatedTaskHasAMarkerWhoseAnnotationOpensTheTask() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
        addTask("Write report", "40.7128,-74.0060");
        // A task with an empty location gets no marker, so it is missing from the expected map.
        addTask("Buy milk", "");
        addTask("Call Bob", "51.5074,-0.1278");

        AppRunner.openTab(main, "Map");

        AdvancedMapView map = AppRunner.waitFor(() -> {
            List<AdvancedMapView> views = AppRunner.views(AppRunner.content(main), AdvancedMapView.class);
            // An empty result counts as not ready yet, so waitFor polls until the map exists and
            // holds row markers.
            return views.isEmpty() || rowMarkers(views.get(0)).isEmpty() ? null : views.get(0);
        });
        Map<String, String> expected = new TreeMap<>();
        // The position prints as a double, so "-74.0060" comes back as "-74.006".
        expected.put("Write report", "40.7128,-74.006");
        expected.put("Call Bob", "51.5074,-0.1278");
        assertEquals(expected, rowMarkers(map));

        // a tap on a marker shows its annotation; a tap on the annotation opens the row's detail
        SMapViewContainer container = AppRunner.views(map, SMapViewContainer.class).get(0);
        // The annotation is found as the container's shown direct child that has no id.
        container.onMarkerClick(marker(map, "Call Bob"));
        View annotation = AppRunner.views(container, View.class).stream()
                .filter(view -> view.getParent() == container && view.getId() == View.NO_ID && view.isShown())
                .findFirst().get();
        annotation.performClick();
        // The title turns to Task once the row's detail is open.
        AppRunner.waitFor(() -> "Task".contentEquals(main.getSupportActionBar().getTitle()));
        assertNotNull(AppRunner.waitFor(() -> AppRunner.textView(AppRunner.content(main), "Call Bob")));
    }

    /**
     * Reads the map's private markers list by reflection. Returns the marker whose annotation row
     * has this title, or null if there is none.
     */
    private static Marker marker(AdvancedMapView view, String title) throws Exception {
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        for (Object each : (List<?>) markers.get(view.getGoogleMap())) {
            SFormValue row = view.getAnnotationFormValue(((Marker) each).getId());
            if (row != null && title.equals(row.getDatasourceItem().getValues().get("Title").getTextValue())) {
                return (Marker) each;
            }
        }
        return null;
    }

    /** The rows' markers on the map (the stand-in map keeps them), by title, at their positions. */
    private static Map<String, String> rowMarkers(AdvancedMapView view) throws Exception {
        // A TreeMap keyed by title makes the comparison independent of marker order.
        Map<String, String> found = new TreeMap<>();
        GoogleMap map = view.getGoogleMap();
        // No map yet gives an empty result, which the caller treats as not ready.
        if (map == null) {
            return found;
        }
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        for (Object each : (List<?>) markers.get(map)) {
            Marker marker = (Marker) each;
            SFormValue row = view.getAnnotationFormValue(marker.getId());
            // Markers without an annotation row are left out.
            if (row != null) {
                LatLng position = marker.getPosition();
                found.put(row.getDatasourceItem().getValues().get("Title").getTextValue(),
                        position.latitude + "," + position.longitude);
            }
        }
        return found;
    }

    private static void addTask(String title, String location) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("Title", title);
        values.put("Priority", "High");
        values.put("Hours", "1");
        values.put("Location", location);
        DataSourceManager.getInstance().add(1, values);
    }
}
