package com.solrafen.snappii.ui.view;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SLocationInputViewTest {

    @Test
    public void anEmptyLocationInputOpensTheMapAtTheDevicesLocation() {
        TabBottomAppActivity main = AppRunner.startAt(40.7128, -74.006);
        AppRunner.openTab(main, "Places");
        SLocationInputView pick = AppRunner.waitFor(() -> AppRunner.control(AppRunner.content(main), "places-pick"));
        AppRunner.waitFor(() -> pick.getWidth() > 0);
        assertTrue(pick.isEmpty());

        pick.performClick();

        Intent intent = AppRunner.waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(LocationInActivity.class.getName(), intent.getComponent().getClassName());
        LocationInActivity picker = Robolectric.buildActivity(LocationInActivity.class, intent).setup().get();
        MapView mapView = AppRunner.views(picker.getWindow().getDecorView(), MapView.class).get(0);
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(ready -> map[0] = ready);
        LatLng target = AppRunner.waitFor(() -> map[0] == null ? null : map[0].getCameraPosition().target);
        assertEquals(40.7128, target.latitude, 1e-6);
        assertEquals(-74.006, target.longitude, 1e-6);
    }
}
