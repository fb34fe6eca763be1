package com.solrafen.snappii.service.geotracking;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.advanced.map.GeotrackingMapView;
import com.solrafen.snappii.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Geotracking from the Track tab: the session row on the server, its points in the Amazon stand-in (DynamoDB). */
@RunWith(RobolectricTestRunner.class)
public class TrackingSynchronizerTest {
    /**
     * Fix times are START plus the Robolectric elapsed clock, so they move forward as idleFor
     * moves that clock.
     */
    private static final long START = System.currentTimeMillis();

    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();

    @Rule
    public final AppRunner.Amazon amazon = new AppRunner.Amazon();

    @Test
    public void aTrackedTripSendsItsPointsWhileItRunsAndOnStopClosesItsSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions and the GPS provider are set up before the app starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TabBottomAppActivity main = AppRunner.start();
        // The first fix is in place before tracking starts; the session row records it as the
        // trip's start.
        moveTo(locations, 40.70, -74.00);
        AppRunner.openTab(main, "Track");
        View page = AppRunner.content(main);
        TextView start = AppRunner.control(page, "track-start");
        assertEquals("Start tracking", start.getText().toString());

        start.performClick();

        // await also runs the started services, so the tracking service makes progress between
        // checks.
        await(() -> "Stop tracking".contentEquals(start.getText()));
        // the session row: this device, where the trip starts
        Map<String, String> trip = stub.server.rows(7).get(0);
        assertEquals(Utils.getDeviceId(), trip.get("deviceId"));
        // Coordinates are written as Java doubles print, "40.7", not as typed.
        assertEquals("40.7,-74.0", trip.get("Location"));
        moveTo(locations, 40.71, -74.01);
        moveTo(locations, 40.72, -74.02);
        // Three points, the start and two moves, are sent while tracking still runs.
        await(() -> amazon.amazon.items("trip_points").size() == 3);
        assertEquals(Arrays.asList("40.7,-74.0", "40.71,-74.01", "40.72,-74.02"), points(trip.get("sessionId")));

        moveTo(locations, 40.73, -74.03);
        Thread.sleep(600); // the form takes no second tap within 500 ms
        AppRunner.<View>control(page, "track-stop").performClick();

        // A stopTime on the row means the session was closed; wait for it rather than for the
        // click.
        Map<String, String> closed = await(() -> stub.server.rows(7).get(0).get("stopTime") == null ? null : stub.server.rows(7).get(0));
        assertEquals("False", closed.get("active"));
        // The fourth fix, taken just before Stop, still reaches the store.
        assertEquals(4, points(trip.get("sessionId")).size());
        await(() -> "Start tracking".contentEquals(start.getText()));

        // the map under the buttons refreshes every 10 s: the trip at its start and its route through the points
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        GeotrackingMapView map = AppRunner.views(page, GeotrackingMapView.class).get(0);
        List<LatLng> route = await(() -> route(map));
        // The route follows the points in the order they were stored.
        assertEquals(points(trip.get("sessionId")), route.stream().map(p -> p.latitude + "," + p.longitude).collect(Collectors.toList()));
    }

    /** The points of the route drawn on the map (the map stand-in keeps its polylines), null before there is one. */
    @SuppressWarnings("unchecked")
    private static List<LatLng> route(GeotrackingMapView view) throws ReflectiveOperationException {
        GoogleMap map = view.getGoogleMap();
        // The map is null until it is ready; returning null lets await keep polling.
        if (map == null) {
            return null;
        }
        Field polylines = GoogleMap.class.getDeclaredField("polylines");
        polylines.setAccessible(true);
        List<Polyline> lines = (List<Polyline>) polylines.get(map);
        if (lines.isEmpty()) {
            return null;
        }
        Field points = Polyline.class.getDeclaredField("points");
        points.setAccessible(true);
        return (List<LatLng>) points.get(lines.get(0));
    }

    /** Waits for the condition while the app's started services and alarms run, as on Android. */
    private static <T> T await(Callable<T> condition) {
        return AppRunner.waitFor(() -> {
            // Services and alarms run on every poll, before the condition is checked.
            AppRunner.runServices();
            return condition.call();
        });
    }

    private List<String> points(String sessionId) {
        List<String> points = new ArrayList<>();
        for (Map<String, String> item : amazon.amazon.items("trip_points")) {
            // Every stored point must belong to this session.
            assertEquals(sessionId, item.get("sessionId"));
            // Parsing and printing the doubles gives the same text as the LatLng route at the end,
            // so the lists compare equal.
            points.add(Double.parseDouble(item.get("latitude")) + "," + Double.parseDouble(item.get("longitude")));
        }
        return points;
    }

    /** A second later the device is there (the app takes a location a second at most). */
    private static void moveTo(LocationManager locations, double latitude, double longitude) {
        // Idling first keeps fixes a second apart, so each one is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Time and elapsed nanos both come from the advanced clock, so each fix is newer than the
        // last.
        location.setTime(START + SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
    }
}
