/*
 * Map screen in a MapView that returns a chosen point to its caller. Once the map is ready, it
 * applies the requested map type, places a pin at the starting point and moves the pin to each
 * tap. Done takes a snapshot of the map, looks up an address off the main thread, saves the
 * snapshot as a PNG and finishes with RESULT_OK. The result carries the pin, the address, the file
 * path and the map type, along with every extra the activity was started with. The activity's
 * lifecycle calls are passed on to the MapView.
 */
package com.solrafen.snappii.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * Picks a location on the map: a tap moves the pin, from the location given ("latitude"/"longitude", or
 * "lat"/"lng") or else the device's. Done returns the pin's "latitude", "longitude", "address", a picture of
 * the map ("file") and the map type ("mapType").
 */
public class LocationInActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final int MENU_DONE = 1;
    private static final float ZOOM = 15f;

    private MapView mapView;
    /**
     * Stays null until onMapReady; done checks it before use.
     */
    private GoogleMap map;
    /**
     * Created on the first setPin and moved after that, so there is at most one pin.
     */
    private Marker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new MapView(this);
        // The MapView is created by hand, so it must receive onCreate with the saved state before
        // use.
        mapView.onCreate(savedInstanceState);
        setContentView(mapView);
        setTitle(Utils.getLocalString("getLocation", "Choose location"));
        // onMapReady arrives asynchronously; until then map is null and taps do nothing.
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        Intent intent = getIntent();
        // Without a mapType extra, the map keeps its default type.
        if (intent.hasExtra("mapType")) {
            map.setMapType(intent.getIntExtra("mapType", GoogleMap.MAP_TYPE_NORMAL));
        }
        LatLng start = getStartPosition(intent);
        // With no starting point, the camera stays at its default and there is no pin until the
        // user taps.
        if (start != null) {
            setPin(start);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, ZOOM));
        }
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                setPin(latLng);
            }
        });
    }

    /**
     * Checks in order: "latitude"/"longitude" when both are non-zero, then "lat"/"lng" when both
     * are present, then the application's location.
     */
    private LatLng getStartPosition(Intent intent) {
        // an empty location input hands on 0,0, which the app takes for no location
        if (intent.getDoubleExtra("latitude", 0) != 0 && intent.getDoubleExtra("longitude", 0) != 0) {
            return new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
        }
        // Presence alone is enough here, so lat 0 with lng 10 gives a pin at 0,10, whereas
        // latitude 0 with longitude 10 falls through to this check.
        if (intent.hasExtra("lat") && intent.hasExtra("lng")) {
            return new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0));
        }
        Location location = SnappiiApplication.getInstance().getLocation();
        // null when the application has no location, which leaves the map without a starting pin.
        return location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null;
    }

    private void setPin(LatLng position) {
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(position));
        } else {
            marker.setPosition(position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single Done item is always shown in the action bar; its id MENU_DONE is matched in
        // onOptionsItemSelected.
        menu.add(Menu.NONE, MENU_DONE, Menu.NONE, Utils.getLocalString("doneButton", "Done"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DONE) {
            done();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void done() {
        // Without a pin, done only shows a toast and the activity stays open.
        if (map == null || marker == null) {
            Toast.makeText(this, Utils.getLocalString("locationCorrupted", "Choose a location on the map"), Toast.LENGTH_LONG).show();
            return;
        }
        // The position is read before the snapshot, so a tap during the snapshot does not change
        // what is returned.
        final LatLng position = marker.getPosition();
        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(final Bitmap bitmap) {
                // The address lookup runs on an io thread, while saving and finishing happen on
                // the main thread; a failed lookup still finishes, with a null address.
                Single.fromCallable(() -> LocationUtils.getAddressStringByLocation(position.latitude, position.longitude))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(address -> finishWith(position, address, saveSnapshot(bitmap)),
                                error -> finishWith(position, null, saveSnapshot(bitmap)));
            }
        });
    }

    private String saveSnapshot(Bitmap bitmap) {
        try {
            // The name holds the current time in milliseconds, so successive Done presses get
            // different names in the pictures folder.
            File file = InternalStorageProvider.getInstance().getAppStorage().pictures()
                    .newFile("map_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value 90 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            } finally {
                // The stream is closed even if compress throws.
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Any failure, including getting the storage folder, gives a null path, and the
            // activity still finishes without a file.
            Timber.e(e, "On saving the map picture");
            return null;
        }
    }

    private void finishWith(LatLng position, String address, String file) {
        Intent result = new Intent();
        // The caller's extras are copied first, so the keys set below replace any of the same
        // name, such as "latitude".
        if (getIntent().getExtras() != null) {
            result.putExtras(getIntent().getExtras());
        }
        result.putExtra("latitude", position.latitude);
        result.putExtra("longitude", position.longitude);
        // address and file can both be null.
        result.putExtra("address", address);
        result.putExtra("file", file);
        // The map's current type is returned even when no mapType extra came in.
        result.putExtra("mapType", map.getMapType());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView follows the activity's lifecycle: it resumes after super, and pauses and is
        // destroyed before super.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
