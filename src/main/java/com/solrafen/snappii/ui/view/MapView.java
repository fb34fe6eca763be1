/*
 * Shows a Google map inside a RelativeLayout, with markers from a MapData source and a marker for
 * the device position. The constructor inflates the layout and adds a MapFragment to it. When the
 * view is attached, a location permission check runs, and whether it completes or fails, updateMap
 * is called. updateMap reads the current location and requests the map asynchronously, which leads
 * to onMapReady. onMapReady draws the markers and moves the camera to fit them, using the shared
 * fields mapData and currentLoc.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.GoogleMapListener;
import com.solrafen.snappii.ui.listeners.MapViewChangeListener;
import com.solrafen.snappii.utils.Utils;

import java.util.List;

import rx.Subscriber;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

/**
 * Serves as the map callback target and as a GoogleMapListener, which lets a MapViewChangeListener
 * reach the map through getGoogleMap.
 */
public class MapView extends RelativeLayout implements OnMapReadyCallback, GoogleMapListener {
    protected static final String TAG = MapView.class.getName();

    private MapFragment mapFragment;
    private GoogleMap googleMap = null;

    protected SnappiiFrame frame;
    private MapView.MapData mapData;

    protected String controlId;
    protected Location currentLoc;


    @Override
    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    /**
     * Consulted on every onMapReady, so any markers and the click listener it returns are applied
     * each time the map is requested.
     */
    public interface MapData {
        List<MarkerOptions> getMarkerOptions();

        GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(Context context);
    }

    /**
     * The context is cast to Activity, so creating this view with any other context throws
     * ClassCastException.
     */
    public MapView(Context context) {
        super(context);

        Activity activity = (Activity) getContext();
        LayoutInflater li = activity.getLayoutInflater();
        li.inflate(R.layout.google_maps, this, true);
        android.app.FragmentManager fm = activity.getFragmentManager();
        mapFragment = MapFragment.newInstance();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.map_container, mapFragment);
        // The fragment goes into map_container from the inflated layout; commit is asynchronous,
        // so the fragment is not attached when the constructor returns.
        ft.commit();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Requires the context to be an RxPermissionDispatcherActivity. Both onCompleted and
        // onError call updateMap, so the map is drawn whatever the permission result is, and
        // emitted values are ignored.
        RxPermissionDispatcherActivity activity = (RxPermissionDispatcherActivity) getContext();
        LocationProvider.getStrategy().checkLocation(activity)
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        updateMap();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        updateMap();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                    }
                });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            // Stored before the null check, so getGoogleMap returns null when no map was
            // delivered.
            this.googleMap = googleMap;
            if (googleMap == null) {
                Toast.makeText(getContext(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"), Toast.LENGTH_LONG).show();
                return;
            }
            // The current position is always added as well, so the bounds never come from an empty
            // builder.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

                @Override
                public void onMapLongClick(LatLng latLng) {
                    GoogleMap googleMap = MapView.this.getGoogleMap();
                    if (googleMap != null) {
                        // Passes the current map type and this view to a MapViewChangeListener and
                        // triggers it at once.
                        MapViewChangeListener listener = new MapViewChangeListener(googleMap.getMapType(), MapView.this);
                        listener.onClick(MapView.this);
                    }
                }
            });


            if (mapData != null) {
                List<MarkerOptions> markerOptions = mapData.getMarkerOptions();
                for (MarkerOptions mop : markerOptions) {
                    Marker marker = googleMap.addMarker(mop);
                    builder.include(marker.getPosition());
                }
                googleMap.setOnInfoWindowClickListener(mapData.getOnInfoWindowClickListener(getContext()));
            }


            LatLng currPos;
            if (currentLoc != null) {
                currPos = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
            } else {
                // Fixed fallback coordinates, used when the application has no location.
                currPos = new LatLng(40.716667, -74);
            }
            builder.include(currPos);
            googleMap.addMarker(new MarkerOptions().position(currPos).icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot)));

            // Fits every collected point inside the view with 50 pixels of padding.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
        } catch (Exception e) {
            // Any failure while drawing is only logged, so the view stays without markers instead
            // of crashing.
            Timber.e(e, "Nearby loading tab error on PostExecute");
        }

    }

    @Override
    public void setGoogleMapType(int mapType) {

    }


    /**
     * Protected hook for subclasses: replaces the marker source and redraws right away.
     */
    protected void setMapData(MapView.MapData data) {
        mapData = data;
        updateMap();
    }


    /**
     * Called after the permission check and on each setMapData. Each call refreshes currentLoc
     * before requesting the map, so onMapReady sees the newest location.
     */
    protected void updateMap() {
        currentLoc = SnappiiApplication.getInstance().getLocation();
        mapFragment.getMapAsync(this);
    }

}
