/*
 * Hosts a Google map plus a popup view drawn over it in the same frame. Tapping a marker fills the
 * popup from the form value that advancedMapView returns for the marker id, shows it, and animates
 * the camera so marker and popup sit centered. It then starts a main-thread loop that repositions
 * the popup every 16 ms to follow the marker on screen. Tapping the map or the popup hides the
 * popup and stops the loop. The map's lifecycle follows the view: onCreate in the constructor,
 * onResume on attach, and onPause/onDestroy on detach, which also clears map.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.values.SFormValue;

public class SMapViewContainer extends FrameLayout implements
        GoogleMap.OnMarkerClickListener, OnMapReadyCallback, GoogleMap.OnMapClickListener, View.OnClickListener {

    /**
     * Camera animation length in milliseconds, passed to animateCamera.
     */
    private static final int POPAP_ANIMATION_DURATION = 500;

    private final SMapView mapView;
    private final AnnotationView annotationView;

    private GoogleMap map = null;
    private AdvancedMapView advancedMapView;
    /**
     * Marker last tapped, read by the position loop and by popup clicks; it is never cleared, so
     * it stays set after the popup hides.
     */
    private Marker marker;
    /**
     * Pixel height of the marker icon, subtracted only when the popup sits above the marker; it is
     * 0 until setMarkerHeight is called.
     */
    private int markerHeight;

    private OnMapContainerListener mapContainerListener;


    /**
     * Half the popup's measured width, so the popup is centered horizontally on the marker.
     */
    private int popupXOffset;
    /**
     * The popup's full measured height, set in onMarkerClick before the loop first lays it out.
     */
    private int popupYOffset;
    /**
     * Set to null by stop(); PositionUpdaterRunnable checks this to end its loop.
     */
    private Handler handler;
    private Runnable positionUpdaterRunnable;

    public SMapViewContainer(Context context, AnnotationViewFactory annotationViewFactory) {
        super(context);

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.map_container_layout, this, true);

        mapView = findViewById(R.id.custom_map_view);

        // The popup is inflated without attaching, then added after the map so it draws above it;
        // the loop moves it through its FrameLayout margins.
        annotationView = annotationViewFactory.create(LayoutInflater.from(getContext()).inflate(R.layout.map_cell,this,false));
        final View popupView = annotationView.getView();
        addView(popupView);
        popupView.setOnClickListener(this);

        initializeMapView();

        handler = new Handler(Looper.getMainLooper());
    }

    public void initializeMapView() {
        // A null bundle means no saved map state is restored.
        mapView.onCreate(null);
        mapView.getMapAsync(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mapView.onResume();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The loop is stopped and map cleared before the map view is destroyed, so run() and
        // onMarkerClick skip the dead map.
        stop();
        mapView.onPause();
        mapView.onDestroy();
        map = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        MapsInitializer.initialize(getContext());
        this.map = googleMap;
        final UiSettings uiSettings = map.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(true);
        map.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);
        // mapCreated fires only if the listener is set before the map is ready; a listener set
        // later never receives it.
        if (mapContainerListener != null) {
            mapContainerListener.mapCreated(googleMap);
        }
    }

    @Override
    public void onClick(final View v) {
        hideAnnotationView();
        if (mapContainerListener != null && marker != null) {
            mapContainerListener.onClickAnnotationView(marker);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        hideAnnotationView();
        if (mapContainerListener != null) {
            // A null marker tells the listener the selection was cleared.
            mapContainerListener.onMarkerClick(null);
        }
    }

    public void hideAnnotationView() {
        if (annotationView != null) {
            annotationView.getView().setVisibility(GONE);
        }
        stop();
    }

    /**
     * Reschedules itself before any check, so it keeps polling while the popup is hidden or the
     * map is missing, until stop() clears handler. The last positions start at MIN_VALUE, so the
     * first run always lays out the popup.
     */
    private class PositionUpdaterRunnable implements Runnable {

        private int lastXPosition = Integer.MIN_VALUE;
        private int lastYPosition = Integer.MIN_VALUE;

        @Override
        public void run() {
            if (handler == null) {
                return;
            }
            handler.postDelayed(this, 16);
            if (marker == null || annotationView == null) {
                return;
            }
            final LatLng position = marker.getPosition();
            if (position == null || annotationView.getView().getVisibility() != View.VISIBLE) {
                return;
            }

            if(map == null) {
                return;
            }
            final Point xy = map.getProjection().toScreenLocation(position);

            // Skips the relayout when the marker has not moved on screen.
            if (lastXPosition == xy.x && lastYPosition == xy.y) {
                return;
            }
            final View popup = annotationView.getView();
            final LayoutParams params = (LayoutParams) popup.getLayoutParams();
            // Example: marker at (300, 500), popup 200x100, markerHeight 40. leftMargin is
            // 300-100=200; topMargin is 500 for the popup below, or 500-100-40=360 for the popup
            // above.
            params.leftMargin = xy.x - popupXOffset;
            if (isPopupDown(position)) {
                params.topMargin = xy.y;
            } else {
                params.topMargin = xy.y - popupYOffset - markerHeight;
            }
            popup.setLayoutParams(params);

            lastXPosition = xy.x;
            lastYPosition = xy.y;
        }
    }

    /**
     * A new runnable resets the last positions, so the first frame after a tap always positions
     * the popup.
     */
    private void start() {
        handler = new Handler(Looper.getMainLooper());
        positionUpdaterRunnable = new PositionUpdaterRunnable();
        handler.post(positionUpdaterRunnable);
    }

    private void stop() {
        if (handler != null) {
            // Drops every pending post on this handler, including the queued runnable.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public GoogleMap getGoogleMap() {
        return map;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        this.marker = marker;
        // If no form value exists, the popup is hidden and false is returned, which lets the map
        // apply its default marker behaviour.
        final SFormValue formValue = advancedMapView.getAnnotationFormValue(marker.getId());
        final View popupView = annotationView.getView();
        if (map != null && formValue != null) {
            // 1: popup below the marker, 2: popup above the marker
            final int orientation = marker.getPosition().latitude >= 0 ? 1 : 2;
            annotationView.setOrientation(orientation);
            annotationView.setValues(formValue);
            popupView.setVisibility(VISIBLE);
            start();
            // measure(0, 0) passes UNSPECIFIED for both sides, so the popup reports its natural
            // size before the offsets are read.
            popupView.measure(0, 0);
            final LatLng position = this.marker.getPosition();
            final Projection projection = map.getProjection();
            final Point xy = projection.toScreenLocation(position);
            popupXOffset = popupView.getMeasuredWidth() / 2;
            popupYOffset = popupView.getMeasuredHeight();
            // Moves the camera target by half the popup height. With the marker at y=500, a popup
            // of height 100 below it and a target at y=550, the marker ends 50 px above center, so
            // the popup spans the middle.
            if (isPopupDown(position)) {
                xy.y += popupYOffset / 2;
            } else {
                xy.y -= popupYOffset / 2;
            }
            final LatLng xy2latlon = projection.fromScreenLocation(xy);
            map.animateCamera(CameraUpdateFactory.newLatLng(xy2latlon), POPAP_ANIMATION_DURATION, null);
            if (mapContainerListener != null) {
                mapContainerListener.onMarkerClick(marker);
            }
            // Returning true consumes the tap and suppresses the default marker behaviour.
            return true;
        } else {
            popupView.setVisibility(GONE);
            return false;
        }
    }

    /**
     * Latitude 0 and north put the popup below the marker and south puts it above, matching the
     * orientation chosen in onMarkerClick.
     */
    private boolean isPopupDown(LatLng position) {
        return position.latitude >= 0;
    }

    public void setAdvancedMapView(AdvancedMapView advancedMapView) {
        this.advancedMapView = advancedMapView;
    }

    public void setMarkerHeight(int markerHeight) {
        this.markerHeight = markerHeight;
    }

    public void setMapContainerListener(OnMapContainerListener mapContainerListener) {
        this.mapContainerListener = mapContainerListener;
    }


    public interface OnMapContainerListener {
        void onClickAnnotationView(Marker marker);

        void onMarkerClick(Marker marker);

        void mapCreated(GoogleMap googleMap);
    }

}
