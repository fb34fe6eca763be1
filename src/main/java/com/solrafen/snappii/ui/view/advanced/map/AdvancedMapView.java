/*
 * Shows data-source items as pins on a Google map and lets the user search, add, edit, delete,
 * share and open details for them. Once the map container reports the map ready, mapCreated builds
 * a query and a DataSourceAdapter, and each finished load comes back through onDataLoaded, which
 * draws the current-position dot, one marker per item and any search circles, then fits the camera
 * to them. The data map ties each marker id to its item; button handlers, annotation clicks and
 * deletion all read from it, and clearMap empties it whenever the map is cleared. Full-screen mode
 * and camera state are saved into serializable ScreenState and State objects, and loadState
 * restores them.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.interfaces.GoogleMapListener;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.listeners.AdvancedSearchClickListener;
import com.solrafen.snappii.ui.listeners.MapViewChangeListener;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.LockableScrollView;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscriber;
import rx.Subscription;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class AdvancedMapView extends FrameLayout
        implements View.OnClickListener, GoogleMapListener,
        HasSerializableState, Refreshable, DataSourceAdapter.Listener, SView, AnnotationView.Listener,
        SMapViewContainer.OnMapContainerListener {

    /**
     * Location-check subscription opened in onAttachedToWindow and closed in onDetachedFromWindow.
     */
    private Subscription subscription;
    private Context context;
    protected AdvancedMapControl advancedMapControl;

    /**
     * Maps a Google marker id to the item it shows; filled by createMarker, emptied by clearMap,
     * and read by edit, delete, details and annotation lookups.
     */
    protected Map<String, DatasourceItem> data;

    private Config config;
    /**
     * Current frame of this view; replaced by the full-screen size in makeFullScreen and by the
     * saved size in restoreScreenState.
     */
    private SnappiiFrame frame;
    /**
     * Map type applied in mapCreated and saved with ScreenState; setGoogleMapType only stores it
     * here.
     */
    private int mapType;
    private SystemButton advanceSearchButton;

    private SystemButton addButton;

    private SystemButton editButton;

    private SystemButton deleteButton;

    private SystemButton refreshButton;

    private SystemButton shareButton;

    private SystemButton listButton;

    private SystemButton viewButton;

    private ImageButton fullscreenButton;

    private ImageButton bottomMenuButton;

    private View bottomMenu;

    /**
     * Last known device location, taken from the application at construction and updated by
     * setCurrentLoc from location bus events.
     */
    private Location currentLoc;

    /**
     * Progress overlay shown while data loads; it is added last, so it sits above the map and
     * buttons.
     */
    private View overlay;

    private LinearLayout simpleSearchToolbar;

    private SEditTextView toolbarSearchField;

    private SystemButton toolbarSimpleSearchButton;

    /**
     * Shared requestor passed to the annotation view factory and to button actions built in
     * onViewClick.
     */
    private NewSnappiiRequestor requestor;

    private SMapViewContainer mapView;

    private DataSourceAdapter dataSourceAdapter;
    private DatasourceItem parentDatasourceItem;

    /**
     * Both colors use the same RGB; the stroke is opaque and the fill has alpha 100 of 255, so the
     * accuracy area stays see-through.
     */
    private int accuracyStrokeColor = Color.argb(255, 130, 182, 228);
    private int accuracyFillColor = Color.argb(100, 130, 182, 228);

    /**
     * Kept so setCurrentLoc can move the existing dot and circle without redrawing all markers.
     */
    private Marker currentPositionMarker;
    private Circle currentAccuracyCircle;

    /**
     * Read only when markers are drawn and when the location updates, so it must be set before
     * createMarker runs for the circle to exist at all.
     */
    private boolean drawCurrentAccuracyCircle = false;
    /**
     * Work deferred until the next marker pass; loadState queues a camera move here when the map
     * is not yet available.
     */
    private List<Runnable> afterMarkersCreation = new ArrayList<>();
    /**
     * Id of the selected marker, saved into State by getState and set back by loadState.
     */
    private String currentOpenedMarkerHash;

    /**
     * Glide target that swaps a marker's default icon for a loaded pin image once the bitmap is
     * ready.
     */
    private static class PinTarget extends SimpleTarget<Bitmap> {
        private Marker marker;

        /**
         * Requests a square bitmap of sizePx on each side for the given marker.
         */
        PinTarget(int sizePx, Marker marker) {
            super(sizePx, sizePx);
            this.marker = marker;
        }

        @Override
        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
            // The bitmap can arrive after the marker was hidden, so the icon is only set on a
            // marker that is still visible.
            if (marker != null && marker.isVisible()) {
                try {
                    // An IllegalArgumentException from setIcon is ignored, and the marker keeps
                    // its default drawable.
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                } catch (IllegalArgumentException e) {
                }
            }
        }
    }

    /**
     * Builds the factory that the map container uses for the annotation popup; it passes this view
     * as the listener, so clicks on annotation content come back through onViewClick.
     */
    private AnnotationViewFactory createAnnotationView() {
        SViewFactory viewFactory = new SViewFactory(context, requestor);
        return new AnnotationViewFactory(
                getContext(),
                advancedMapControl,
                config,
                viewFactory,
                this);
    }

    private boolean isInFullScreen = false;
    private boolean refreshAfterCreated = false;


    /**
     * The order matters: the layout is inflated and the buttons are found before renderView and
     * addListeners use them, and the map container is created before the overlay is added.
     */
    public AdvancedMapView(Context context, AdvancedMapControl control) {
        super(context);
        this.context = context;
        this.advancedMapControl = control;

        data = new HashMap<>();
        config = SnappiiApplication.getConfig();
        frame = control.getFrame();
        this.mapType = GoogleMap.MAP_TYPE_NORMAL;

        ((Activity) context).getLayoutInflater().inflate(R.layout.advanced_map, this, true);
        advanceSearchButton = (SystemButton) findViewById(R.id.btn_advanced_search);
        addButton = (SystemButton) findViewById(R.id.btn_add);
        editButton = (SystemButton) findViewById(R.id.btn_edit);
        deleteButton = (SystemButton) findViewById(R.id.delete);
        refreshButton = (SystemButton) findViewById(R.id.refresh);
        shareButton = (SystemButton) findViewById(R.id.share_button);
        listButton = (SystemButton) findViewById(R.id.list_button);
        viewButton = (SystemButton) findViewById(R.id.view_button);
        fullscreenButton = (ImageButton) findViewById(R.id.expand_to_full_screen_button);
        bottomMenuButton = (ImageButton) findViewById(R.id.bottom_menu_button);
        bottomMenu = findViewById(R.id.bottom_menu);
        currentLoc = SnappiiApplication.getInstance().getLocation();

        LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overlay = layoutInflater.inflate(R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        // The overlay stays hidden until onDataLoadingStarted shows it.
        setVisibilityOverlay(View.GONE);

        simpleSearchToolbar = (LinearLayout) findViewById(R.id.simpleSearchToolbar);
        simpleSearchToolbar.setVisibility(View.GONE);

        // The simple-search field and button are built in code and appended to the toolbar, which
        // renderView shows only when the control enables simple search.
        toolbarSearchField = new SEditTextView(getContext(), "defaultInputTheme");
        toolbarSearchField.setHistoryEnabled(true);
        // Input history is keyed by the control id, and simpleSearch adds to the same key.
        InputHistoryManager.setInputHistory(control.getControlId(), toolbarSearchField);
        toolbarSearchField.setTypeface(StylingUtils.getAppTypeFace());
        toolbarSearchField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        toolbarSearchField.setInputType(InputType.TYPE_CLASS_TEXT);
        toolbarSearchField.setSingleLine();
        toolbarSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        toolbarSearchField.setVisibility(View.VISIBLE);
        simpleSearchToolbar.addView(toolbarSearchField);

        toolbarSimpleSearchButton = new SystemButton(getContext());
        toolbarSimpleSearchButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        toolbarSimpleSearchButton.setText(Utils.getLocalString("searchButton"));
        toolbarSearchField.setVisibility(View.VISIBLE);
        simpleSearchToolbar.addView(toolbarSimpleSearchButton);

        requestor = NewSnappiiRequestor.getSharedInstance();

        mapView = new SMapViewContainer(context, createAnnotationView());
        // The marker height is fixed at 39 dp; getMarkerHeightWithoutGap ignores its hash
        // argument.
        mapView.setMarkerHeight(getMarkerHeightWithoutGap(""));
        mapView.setAdvancedMapView(this);

        FrameLayout googleMapLayout = (FrameLayout) findViewById(R.id.map_wrapper_layout);

        // Inserted at index 0, so the map lies beneath the other children of the wrapper layout.
        googleMapLayout.addView(mapView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        renderView();
        addListeners();
        addView(overlay, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Set last, so map callbacks such as mapCreated only arrive once the listeners and views
        // are ready.
        mapView.setMapContainerListener(this);
    }

    /**
     * Factory used to build the view for a control; the parent item is stored so later queries,
     * adds and list views are scoped to it.
     */
    public static SView createView(Context context, AdvancedMapControl control, DatasourceItem parentDatasourceItem) {
        AdvancedMapView advancedMapView = new AdvancedMapView(context, control);
        advancedMapView.setParentDatasourceItem(parentDatasourceItem);
        return advancedMapView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers for UpdateLocation bus events, which onEvent turns into setCurrentLoc calls.
        EventBus.getDefault().register(this);
        // Runs the location check through the active strategy, which needs the context to be an
        // RxPermissionDispatcherActivity; every callback is empty, so the result is never read
        // here.
        subscription = LocationProvider.getStrategy().checkLocation((RxPermissionDispatcherActivity) getContext())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {

                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the location subscription and the adapter, then unregisters from the bus,
        // undoing what onAttachedToWindow and mapCreated set up.
        subscription.unsubscribe();
        if (dataSourceAdapter != null) {
            dataSourceAdapter.clear();
            dataSourceAdapter = null;
        }
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the base state is saved here; camera and full-screen state go through getState and
        // loadState.
        return super.onSaveInstanceState();
    }

    /**
     * Draws one full set of markers: the current-position dot, then the subclass hook, then each
     * item, then the search circles, while every position goes into one bounds builder used to
     * frame the camera.
     */
    public void createMarker(List<DatasourceItem> items) {
        GoogleMap googleMap = getGoogleMap();
        if (googleMap == null) {
            showUnavailableMapMessage();
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Drawn first, so the user's own position is always part of the fitted bounds when it is
        // known.
        createCurrentPositionMarker(googleMap, builder);
        doBeforeMarkerCreation();
        for (DatasourceItem item : items) {
            createMarker(item, builder, googleMap);
        }
        List<WhereItem> searchWhereItems = advancedMapControl.getAdvancedSearchWhereItems();
        if (searchWhereItems != null) {
            createSearchAreaOnMap(googleMap, builder, searchWhereItems);
        }
        // Posts the deferred work before the camera animation starts; since posted runnables run
        // later, a restored camera position from loadState replaces the fit-to-bounds animation.
        doAfterMarkersCreation();

        LatLngBounds bounds;
        try {
            bounds = builder.build();
        } catch (IllegalStateException e) {
            // No points were included, so there are no bounds to show
            return;
        }
        // The camera is only fitted while the view is not GONE; newLatLngBounds with an explicit
        // width and height uses the container's current size, with 15 px of padding.
        if (getVisibility() != GONE) {
            int padding = 15;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, mapView.getWidth(), mapView.getHeight(), padding);
            googleMap.animateCamera(cu);
        }
    }

    /**
     * Adds a marker for an item whose location field is set and records it in data; it returns
     * null and draws nothing when the location is missing or empty.
     */
    protected Marker createMarker(DatasourceItem item, LatLngBounds.Builder builder, GoogleMap googleMap) {
        SLocationValue location = (SLocationValue) item.getValues().get(advancedMapControl.getLocationFieldId());
        Marker mapMarker = null;
        if (location != null && !location.isEmpty()) {
            mapMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
            data.put(mapMarker.getId(), item);
            if (builder != null) {
                // A null builder lets callers add a single marker without changing the camera
                // bounds.
                builder.include(mapMarker.getPosition());
            }

            // A fixed pin icon on the control wins; otherwise the item's pin-icon field is used,
            // but only when it holds an image value, whose path becomes the icon source.
            String pinIcon = null;
            if (advancedMapControl.getPinIcon() != null) {
                pinIcon = advancedMapControl.getPinIcon();
            } else if (advancedMapControl.getPinIconField() != null) {
                SValue v = item.getValues().get(advancedMapControl.getPinIconField());
                if (v instanceof SImageValue) {
                    pinIcon = ((SImageValue) v).getPath();
                }
            }

            // A blank or missing icon source keeps the default drawable; otherwise Glide loads it
            // as a 39 dp bitmap, fit-centered, into a PinTarget.
            if (StringUtils.isNotBlank(pinIcon)) {
                final int markerIconSize = Utils.getPixelsFromDp(getContext(), 39);
                GlideApp.with(getContext())
                        .asBitmap()
                        .load(pinIcon)
                        .fitCenter()
                        .into(new PinTarget(markerIconSize, mapMarker));
            }
        }
        return mapMarker;
    }

    /**
     * Draws each advanced-search location filter as a circle with a star marker at its center, and
     * adds the center to the camera bounds.
     */
    private void createSearchAreaOnMap(GoogleMap googleMap, LatLngBounds.Builder builder, List<WhereItem> searchWhereItems) {
        for (WhereItem searchWhereItem : searchWhereItems) {
            // Only where items with a location variable are used; for those, the distance and
            // distanceUnit variables must also be present, since distance is parsed with
            // Double.valueOf and distanceUnit is compared with equals.
            if (!StringUtils.isEmpty(searchWhereItem.getQueryVarValue("location"))) {
                SLocationValue location = LocationUtils.parseLocation(searchWhereItem.getQueryVarValue("location"), null);
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                double r = Double.valueOf(searchWhereItem.getQueryVarValue("distance"));
                // Only the exact value Miles is converted to kilometres first; any other unit is
                // treated as kilometres.
                if (searchWhereItem.getQueryVarValue("distanceUnit").equals("Miles")) {
                    r = DistanceUtils.mi2km(r);
                }
                // The radius is converted to metres because CircleOptions.radius takes metres.
                double circleRadius = DistanceUtils.km2m(r);
                LatLng circleCenter = new LatLng(lat, lng);
                CircleOptions circleOptions = new CircleOptions();
                circleOptions.center(circleCenter)
                        .radius(circleRadius)
                        .strokeColor(SnappiiApplication.getAppTheme().getBackgroundColor());
                googleMap.addCircle(circleOptions);
                // The star icon is anchored at its middle, so it sits exactly on the circle's
                // center.
                googleMap.addMarker(new MarkerOptions()
                        .position(circleCenter).anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(android.R.drawable.star_big_on)));
                builder.include(circleCenter);
            }
        }
    }

    /**
     * Adds the blue current-location dot, and the accuracy circle if enabled, keeping both in
     * fields so setCurrentLoc can move them later; nothing is drawn when the location is unknown.
     */
    private void createCurrentPositionMarker(GoogleMap googleMap, LatLngBounds.Builder builder) {
        if (currentLoc != null) {
            double lat = currentLoc.getLatitude();
            double lng = currentLoc.getLongitude();
            LatLng circleCenter = new LatLng(lat, lng);
            currentPositionMarker = googleMap.addMarker(new MarkerOptions()
                    .position(circleCenter)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot)));

            if (drawCurrentAccuracyCircle) {
                // Location.getAccuracy is in metres, so it can be used directly as the circle
                // radius.
                float circleRadius = currentLoc.getAccuracy();
                CircleOptions circleOptions = new CircleOptions();
                circleOptions.center(circleCenter)
                        .radius(circleRadius)
                        .strokeColor(accuracyStrokeColor)
                        .fillColor(accuracyFillColor)
                        .strokeWidth(2);
                currentAccuracyCircle = googleMap.addCircle(circleOptions);
            }
            builder.include(circleCenter);
        }
    }

    /**
     * Opens the detail form for an item; a null form does nothing, which is the case when no
     * detail view control is configured.
     */
    protected void showDetails(UniversalForm form, DatasourceItem item) {
        if (form != null) {
            SnappiiApplication context = SnappiiApplication.getInstance();
            InterstitialAdSettings settings = SnappiiApplication.getConfig().getInterstitialAdSettings();
            if (settings != null && settings.isShowAdsOnDetailViews()) {
                // Counts this detail view toward the interstitial ad counter, but only when ads on
                // detail views are turned on.
                context.setAdBoundsCount(context.getAdBoundsCount() + 1);
            }
            SFormValue formValue = new SFormValue(form.getControlId());
            formValue.setDatasourceItem(item);
            Bundle data = new Bundle();
            // The parent control id lets the pushed form know which map opened it.
            data.putString("parentControlId", getControlId());
            SnappiiApplication.getFormManager().pushForm(formValue, NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW, data);
        }
    }

    /**
     * Posts each deferred runnable to the view's queue and removes it, so each one runs exactly
     * once, after the current marker pass.
     */
    protected void doAfterMarkersCreation() {
        for (Iterator<Runnable> iterator = afterMarkersCreation.iterator(); iterator.hasNext(); ) {
            Runnable r = iterator.next();
            post(r);
            iterator.remove();
        }
    }

    /**
     * Sets button and toolbar visibility from the control's flags and permissions; makeFullScreen
     * and restoreScreenState call it again so the layout follows isInFullScreen.
     */
    protected void renderView() {
        final boolean searchable = advancedMapControl.isSearchable();
        advanceSearchButton.setVisibility(searchable && advancedMapControl.isShowAdvancedSearchButton() ? View.VISIBLE : View.GONE);

        simpleSearchToolbar.setVisibility(advancedMapControl.isShowSimpleSearch() ? View.VISIBLE : View.GONE);

        AppTheme theme = SnappiiApplication.getAppTheme();
        View searchAndSend = findViewById(R.id.search_send_bar);
        searchAndSend.setBackgroundColor(theme.getBackgroundColor());
        searchAndSend.setVisibility(View.VISIBLE);

        View advancedSearchAndAdd = findViewById(R.id.advanc_search_and_edit);
        advancedSearchAndAdd.setBackgroundColor(theme.getBackgroundColor());
        if (advancedMapControl.isUserHasAddPermission()) {
            advancedSearchAndAdd.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
        }
        // Owner-only edit rights still show the button; whether it becomes enabled is decided per
        // item in setCurrentMarker.
        if (advancedMapControl.isUserHasUpdatePermission() || advancedMapControl.isAllowChangeToOwner()) {
            advancedSearchAndAdd.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            editButton.setEnabled(false); // Enabled once a marker is selected
        }
        if (advancedMapControl.isUserHasDeletePermission() || advancedMapControl.isAllowChangeToOwner()) {
            advancedSearchAndAdd.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setEnabled(false); // Enabled once a marker is selected
        }

        // The refresh button also forces its bar to show, even when no add, edit or delete button
        // has shown it.
        if (advancedMapControl.isShowRefreshButton()) {
            refreshButton.setVisibility(View.VISIBLE);
            advancedSearchAndAdd.setVisibility(View.VISIBLE);
        } else {
            refreshButton.setVisibility(View.GONE);
        }
        if (advancedMapControl.isShowShareButton()) {
            shareButton.setVisibility(View.VISIBLE);
        }
        bottomMenu.setBackgroundColor(theme.getBackgroundColor());
        bottomMenuButton.setVisibility(View.VISIBLE);

        addButton.setText(Utils.getLocalString("addButton", "Add"));
        editButton.setText(Utils.getLocalString("editButton"));
        deleteButton.setText(Utils.getLocalString("deleteButton"));
        advanceSearchButton.setText(Utils.getLocalString("advSearchButton", "Advanced Search"));
        viewButton.setText(Utils.getLocalString("mapButton", "Map view"));
        listButton.setText(Utils.getLocalString("List", "List"));
        shareButton.setText(Utils.getLocalString("shareButton", "Share"));

        // A control embedded as a frame gets the full-screen toggle; its toolbar and bottom
        // buttons stay hidden until full screen is on.
        if (ControlType.FRAME.equals(advancedMapControl.getControlType())) {
            fullscreenButton.setVisibility(View.VISIBLE);
            fullscreenButton.setOnClickListener(this);
            if (!isInFullScreen) {
                View toolbarWrapper = findViewById(R.id.toolbar_wrapper);
                toolbarWrapper.setVisibility(View.GONE);
                View buttonsWrapper = findViewById(R.id.bottom_buttons_wrapper);
                buttonsWrapper.setVisibility(View.GONE);
            } else {
                View toolbarWrapper = findViewById(R.id.toolbar_wrapper);
                toolbarWrapper.setVisibility(View.VISIBLE);
                View buttonsWrapper = findViewById(R.id.bottom_buttons_wrapper);
                buttonsWrapper.setVisibility(View.VISIBLE);
            }
        } else {
            fullscreenButton.setVisibility(View.GONE);
        }
    }

    /**
     * Routes the fixed buttons to onClick; advanced search and map-type switching have their own
     * listeners, and the simple-search handlers are only attached when simple search is enabled.
     */
    private void addListeners() {
        refreshButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        bottomMenuButton.setOnClickListener(this);
        listButton.setOnClickListener(this);

        advanceSearchButton.setOnClickListener(
                new AdvancedSearchClickListener(advancedMapControl, this));
        viewButton.setOnClickListener(new MapViewChangeListener(mapType, this));
        if (advancedMapControl.isShowSimpleSearch()) {
            toolbarSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the IME search action runs a search; other editor actions return false,
                    // so default handling goes on.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        simpleSearch(v.getText().toString());
                        toolbarSearchField.clearFocus();
                        handled = true;
                    }
                    return handled;
                }
            });
            toolbarSearchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Clearing the field runs an empty search at once, which resets the results
                    // without pressing search.
                    if (StringUtils.isEmpty(charSequence)) {
                        simpleSearch("");
                        toolbarSearchField.clearFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            toolbarSimpleSearchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    simpleSearch(toolbarSearchField.getText().toString());
                    toolbarSearchField.clearFocus();
                }
            });
        }
    }

    /**
     * Clears the selection, asks DataSourceManager to delete the item by data source id and
     * primary key, and then removes the marker from the map and from data even when the delete
     * throws.
     */
    protected void removeMarker(Marker marker) {
        mapView.hideAnnotationView();
        setCurrentMarker(null);
        String markerHash = marker.getId();
        DatasourceItem item = data.get(markerHash);
        try {
            // A null item makes this call fail inside the try, so it is only logged.
            Object result = DataSourceManager.getInstance().remove(item.getDataSourceId(),
                    item.getPrimaryKey());
            Timber.d(result.toString());
        } catch (Exception e) {
            Timber.e(e);
        }
        data.remove(markerHash);
        marker.remove();
    }

    /**
     * Wraps the marker's item in a form value with a fresh guid on each call; an unknown hash
     * gives null.
     */
    public SFormValue getAnnotationFormValue(String markerHash) {
        DatasourceItem item = data.get(markerHash);
        if (item == null) {
            return null;
        }
        SFormValue value = new SFormValue(Utils.guid());
        value.setDatasourceItem(item);
        return value;
    }

    /**
     * Pushes the update form for an item in mode 2, while addPin uses mode 1 with the add form.
     */
    protected void onItemEdit(DatasourceItem item) {
        SFormValue formValue = new SFormValue(advancedMapControl.getUpdateFormControlId());
        formValue.setMode(2);
        formValue.setDatasourceItem(item);
        Bundle data = new Bundle();
        data.putString("parentControlId", advancedMapControl.getControlId());
        SnappiiApplication.getFormManager().pushForm(formValue, NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, data);
    }

    /**
     * Entering full screen pushes the current ScreenState onto a chain kept in the fullscreen
     * button's tag under key -123, then resizes this view to the main fragment's measured size;
     * leaving restores the head of that chain.
     */
    private void makeFullScreen(boolean fullScreen) {
        if (fullScreen) {
            ScreenState prevScreenState = saveScreenState();
            fullscreenButton.setTag(-123, prevScreenState);
            Fragment mainScreenFragment = ((Activity) context).getFragmentManager().findFragmentByTag("mainFragment");
            // The size is taken from the view of the fragment tagged mainFragment, so that
            // fragment must exist and have been measured.
            SnappiiFrame scaledFrame = new SnappiiFrame(0d, 0d, mainScreenFragment.getView().getMeasuredWidth(), mainScreenFragment.getView().getMeasuredHeight());
            // Measured pixel sizes are unscaled back into the config's frame units through the
            // SnappiiContext.
            frame = ((SnappiiContext) getContext()).unscaleFrame(scaledFrame);
            setLayoutParams(new ExpandableAbsoluteLayout.LayoutParams(0, 0,
                    0, 0, true, -1));
            getParent().requestLayout();
            if (getParent() != null && getParent().getParent() != null) {
                ViewParent parent = getParent().getParent();
                // A locking scroll parent is scrolled to the top and frozen, so the enlarged map
                // does not scroll out of place.
                if (parent instanceof LockableScrollView) {
                    final LockableScrollView scrollView = (LockableScrollView) parent;
                    scrollView.scrollTo(0, 0);
                    scrollView.setScrollingEnabled(false);
                    parent.requestLayout();
                }
            }

            // Brought to the front so it draws over its sibling views.
            bringToFront();
            fullscreenButton.setImageResource(R.drawable.ic_action_return_from_full_screen);
            isInFullScreen = true;
            renderView();
        } else {
            ScreenState prevScreenState = (ScreenState) fullscreenButton.getTag(-123);
            restoreScreenState(prevScreenState);
        }
    }

    /**
     * Captures position, size, map type, frame, the scroll parent's offset and lock, the previous
     * saved state and the full-screen flag, so restoreScreenState can return to exactly this
     * layout.
     */
    private ScreenState saveScreenState() {
        ScreenState screenState = new ScreenState();
        ExpandableAbsoluteLayout.LayoutParams layoutParams = ((ExpandableAbsoluteLayout.LayoutParams) getLayoutParams());
        screenState.left = (int) layoutParams.getX();
        screenState.top = (int) layoutParams.getY();
        screenState.width = layoutParams.width;
        screenState.height = layoutParams.height;
        screenState.mapType = mapType;
        screenState.frame = getFrame();
        if (getParent() != null && getParent().getParent() != null) {
            ViewParent parent = getParent().getParent();
            if (parent instanceof LockableScrollView) {
                LockableScrollView scrollView = (LockableScrollView) parent;
                screenState.parentScrollY = scrollView.getScrollY();
                screenState.isParentScrollable = scrollView.isScrollable();
            }
        }
        // Links to the state saved before this one, forming the stack that makeFullScreen and
        // restoreScreenState push and pop.
        screenState.prevScreenState = (ScreenState) fullscreenButton.getTag(-123);
        screenState.isFullscreen = isInFullScreen;
        return screenState;
    }

    /**
     * Applies a saved ScreenState: layout params, frame, scroll parent state and map type, then
     * pops one level off the chain in the button tag and redraws the controls for the restored
     * mode.
     */
    private void restoreScreenState(ScreenState prevScreenState) {
        isInFullScreen = prevScreenState.isFullscreen;
        ExpandableAbsoluteLayout.LayoutParams oldLp = new ExpandableAbsoluteLayout.LayoutParams(prevScreenState.width,
                prevScreenState.height, prevScreenState.left, prevScreenState.top, isInFullScreen, -1);
        SnappiiFrame scaledFrame = new SnappiiFrame(prevScreenState.top, prevScreenState.left, prevScreenState.width, prevScreenState.height);
        frame = ((SnappiiContext) getContext()).unscaleFrame(scaledFrame);
        if (getParent() != null && getParent().getParent() != null) {
            ViewParent parent = getParent().getParent();
            if (parent instanceof LockableScrollView) {
                boolean scrollable = prevScreenState.isParentScrollable;
                LockableScrollView scrollView = (LockableScrollView) parent;
                scrollView.setScrollingEnabled(scrollable);
                scrollView.scrollTo(0, prevScreenState.parentScrollY);
            }
        }
        setLayoutParams(oldLp);
        getParent().requestLayout();
        setGoogleMapType(prevScreenState.mapType);
        // Puts the older state back at key -123, so a nested full-screen exit returns one level at
        // a time.
        fullscreenButton.setTag(-123, prevScreenState.prevScreenState);
        // The plain tag tells openFullscreen what the next click should do, for example false
        // while in full screen, so the next click leaves it.
        fullscreenButton.setTag(!isInFullScreen);
        if (isInFullScreen) {
            fullscreenButton.setImageResource(R.drawable.ic_action_return_from_full_screen);
            bringToFront();
        } else {
            fullscreenButton.setImageResource(R.drawable.ic_action_full_screen);
        }
        renderView();
    }

    /**
     * Selects a marker, or clears the selection with null; it enables edit and delete for that
     * item and stores the marker in both buttons' tags, which onClick reads back.
     */
    protected void setCurrentMarker(Marker currentMarker) {
        DatasourceItem item = null;
        currentOpenedMarkerHash = currentMarker != null ? currentMarker.getId() : null;
        if (currentOpenedMarkerHash != null) {
            item = data.get(currentOpenedMarkerHash);
        }
        editButton.setEnabled(isAllowItemEdit(item));
        deleteButton.setEnabled(isAllowItemDelete(item));

        editButton.setTag(currentMarker);
        deleteButton.setTag(currentMarker);
    }

    /**
     * Editing is allowed with the general update permission, or when owner changes are allowed and
     * the current user owns the item; no item means no edit.
     */
    private boolean isAllowItemEdit(DatasourceItem item) {
        return item != null && (advancedMapControl.isUserHasUpdatePermission() || hasAllowChangeToOwner(item.getSnappiiUserId()));
    }

    private boolean isAllowItemDelete(DatasourceItem item) {
        return item != null && (advancedMapControl.isUserHasDeletePermission() || hasAllowChangeToOwner(item.getSnappiiUserId()));
    }

    /**
     * Compares the current user's id as a string with the item's owner id; owner rights also need
     * the control's allowChangeToOwner flag.
     */
    private boolean hasAllowChangeToOwner(String ownerId) {
        String currentUserId = SnappiiApplication.getInstance().getUserInfo().getId().toString();
        return advancedMapControl.isAllowChangeToOwner() && currentUserId.equals(ownerId);
    }

    @Override
    public GoogleMap getGoogleMap() {
        return mapView.getGoogleMap();
    }

    /**
     * Only stores the type; it reaches the map in mapCreated and is saved in ScreenState.
     */
    @Override
    public void setGoogleMapType(int type) {
        mapType = type;
    }

    /**
     * Moves or hides the existing current-position dot and accuracy circle in place; if no marker
     * pass has created them yet, only the stored location changes and the next pass uses it.
     */
    public void setCurrentLoc(Location currentLoc) {
        this.currentLoc = currentLoc;
        if (currentLoc != null) {
            LatLng latLng = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
            if (currentPositionMarker != null) {
                currentPositionMarker.setPosition(latLng);
                currentPositionMarker.setVisible(true);
            }
            if (drawCurrentAccuracyCircle && currentAccuracyCircle != null) {
                currentAccuracyCircle.setCenter(latLng);
                currentAccuracyCircle.setRadius(currentLoc.getAccuracy());
                currentAccuracyCircle.setVisible(true);
            }
        } else {
            if (currentPositionMarker != null) {
                currentPositionMarker.setVisible(false);
            }
            if (currentAccuracyCircle != null) {
                currentAccuracyCircle.setVisible(false);
            }
        }
    }

    /**
     * This view holds no form value; the value, control id and listener setters are no-ops.
     */
    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {

    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public void setControlId(String controlId) {

    }

    @Override
    public String getControlId() {
        return advancedMapControl.getControlId();
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    public DataSourceAdapter getDataSourceAdapter() {
        return dataSourceAdapter;
    }

    /**
     * Installs the adapter and registers this view as its listener, so load start, results and
     * errors come back to the methods below.
     */
    public void setDataSourceAdapter(DataSourceAdapter adapter) {
        dataSourceAdapter = adapter;
        dataSourceAdapter.setListener(this);
    }

    @Override
    public void onDataLoadingStarted(DataSourceAdapter adapter) {
        setVisibilityOverlay(View.VISIBLE);
    }

    /**
     * Hides the progress overlay and draws markers for every loaded item; a toast reports an empty
     * result, but only while the view is not GONE.
     */
    @Override
    public void onDataLoaded(DataSourceAdapter adapter, List<DatasourceItem> newItems) {
        setVisibilityOverlay(View.GONE);
        int count = adapter.getCurrentCount();
        List<DatasourceItem> locations = getLocations(adapter);
        if (count == 0 && getVisibility() != GONE) {
            Toast.makeText(SnappiiApplication.getContext(), advancedMapControl.getEmptyDataMessage(), Toast.LENGTH_LONG).show();
        }
        createMarker(locations);
    }

    /**
     * Copies the adapter's first getCurrentCount items into a new list, in adapter order.
     */
    protected List<DatasourceItem> getLocations(DataSourceAdapter adapter) {
        List<DatasourceItem> locations = new ArrayList<>();
        int count = adapter.getCurrentCount();
        for (int i = 0; i < count; i++) {
            locations.add(adapter.getItem(i));
        }
        return locations;
    }

    /**
     * Shows the exception's message, or the localized error text when the message is empty, and
     * hides the overlay so the map is usable again.
     */
    @Override
    public void onDataLoadingError(Exception exception) {
        String message = exception.getMessage();
        if (StringUtils.isEmpty(message)) {
            message = Utils.getLocalString("error");
        }
        setVisibilityOverlay(View.GONE);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    public DatasourceItem getParentDatasourceItem() {
        return parentDatasourceItem;
    }

    public void setParentDatasourceItem(DatasourceItem parentDatasourceItem) {
        this.parentDatasourceItem = parentDatasourceItem;
    }

    /**
     * Clears the map and data before checking that the map exists, then applies the query text to
     * the adapter's query, reruns it and records the text in input history; it returns false only
     * when the map is unavailable.
     */
    private boolean simpleSearch(String query) {
        GoogleMap googleMap = getGoogleMap();
        clearMap(googleMap);
        if (googleMap == null) {
            showUnavailableMapMessage();
            return false;
        }
        Utils.hideKeyboard(getContext(), toolbarSearchField);
        mapView.hideAnnotationView();
        setCurrentMarker(null);
        // Called with the adapter's query just before doQuery runs it; its return value is
        // ignored.
        advancedMapControl.getSimpleSearchQuery(query, getDataSourceAdapter().getQuery());
        getDataSourceAdapter().doQuery();
        InputHistoryManager.addInputHistory(getControlId(), toolbarSearchField);
        return true;
    }

    private void showUnavailableMapMessage() {
        String message = Utils.getLocalString("mapIsUnavailable", "map is unavailable");
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the map, then either reloads the data or, if the map does not exist yet, sets
     * refreshAfterCreated so mapCreated repeats the refresh.
     */
    @Override
    public void refresh() {
        final GoogleMap googleMap = getGoogleMap();
        clearMap(googleMap);

        // With the server search filter not ready, the map stays cleared and no query runs.
        if (!advancedMapControl.getServerSearchOptions().isFilterReady(null)) {
            Timber.d("search filter is not ready");
            return;
        }

        if (googleMap == null) {
            setVisibilityOverlay(View.GONE);
            refreshAfterCreated = true;
        } else {
            setCurrentMarker(null);
            DataSourceAdapter dataSourceAdapter = getDataSourceAdapter();
            if (dataSourceAdapter != null) {
                advancedMapControl.assignSearchFilter(dataSourceAdapter.getQuery());
                // Caching is switched off only for this call to doQuery and switched back on as
                // soon as it returns.
                dataSourceAdapter.getQuery().setAllowSelectFromCache(false);
                dataSourceAdapter.doQuery();
                dataSourceAdapter.getQuery().setAllowSelectFromCache(true);
            }
        }
    }

    /**
     * googleMap.clear removes every marker, circle and the current-position dot, and data is
     * emptied even without a map, so no stale marker ids remain.
     */
    protected void clearMap(GoogleMap googleMap) {
        if (googleMap != null) {
            googleMap.clear();
        }
        data.clear();
    }

    /**
     * Saves the camera target, zoom, tilt and bearing, the selected marker id and the screen
     * layout; without a map the camera fields stay at their Java default of zero.
     */
    @Override
    public Serializable getState() {
        State state = new State();
        GoogleMap googleMap = getGoogleMap();
        if (googleMap != null) {
            CameraPosition cameraPosition = googleMap.getCameraPosition();
            state.lat = cameraPosition.target.latitude;
            state.lon = cameraPosition.target.longitude;
            state.bearing = cameraPosition.bearing;
            state.tilt = cameraPosition.tilt;
            state.zoom = cameraPosition.zoom;
        }
        state.openedMarker = currentOpenedMarkerHash;
        state.screenState = saveScreenState();
        return state;
    }

    /**
     * Restores the selection and screen layout, and moves the camera at once when the map exists;
     * otherwise the move is queued to run after the next marker pass.
     */
    @Override
    public void loadState(Serializable serializable) {
        State s = (State) serializable;
        if (s != null) {
            final CameraPosition cameraPosition = new CameraPosition(new LatLng(s.lat, s.lon), s.zoom, s.tilt, s.bearing);
            currentOpenedMarkerHash = s.openedMarker;
            if (getGoogleMap() != null) {
                moveCameraToPosition(cameraPosition);
            } else {
                afterMarkersCreation.add(new Runnable() {
                    @Override
                    public void run() {
                        moveCameraToPosition(cameraPosition);
                    }
                });
            }
            if (s.screenState != null) {
                restoreScreenState(s.screenState);
            }
        }
    }

    /**
     * Stops any running animation first, so the fit-to-bounds animation from createMarker does not
     * override the restored position.
     */
    private void moveCameraToPosition(CameraPosition cameraPosition) {
        GoogleMap googleMap = getGoogleMap();
        if (googleMap != null) {
            googleMap.stopAnimation();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Returns 39 dp in pixels for every marker, the same size used for custom pin images.
     */
    public int getMarkerHeightWithoutGap(String markerHash) {
        return Utils.getPixelsFromDp(getContext(), 39);
    }

    /**
     * Called when the map is ready; it applies the map type, centers on the known location at the
     * current zoom or on a fixed point at zoom 5.5, and builds the data query.
     */
    @Override
    public void mapCreated(GoogleMap map) {
        map.setMapType(mapType);
        if(currentLoc!=null) {
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude())));
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.35d, 31.16d), 5.5f));
        }

        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(advancedMapControl.getDataSourceId());
        query.setParentDataSourceItem(parentDatasourceItem);
        advancedMapControl.assignSearchFilter(query);
        // Integer.MAX_VALUE as the page size asks for all matching items in one page, so every
        // item can get a marker.
        query.setPageSize(Integer.MAX_VALUE);
        setDataSourceAdapter(new DataSourceAdapter(query));

        // Runs a refresh that was requested before the map existed.
        if (refreshAfterCreated) {
            refresh();
        }
    }

    /**
     * Opens the detail form for the marker whose annotation was clicked; an unknown marker id
     * passes a null item.
     */
    @Override
    public void onClickAnnotationView(Marker marker) {
        if (marker == null) {
            return;
        }
        String markerHash = marker.getId();
        UniversalForm detailView = (UniversalForm) config.getControlById(advancedMapControl.getDetailViewControlId());
        showDetails(detailView, data.get(markerHash));
    }

    @Override
    public void onMarkerClick(Marker currentMarker) {
        setCurrentMarker(currentMarker);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.UpdateLocation updateLocationMsg) {
        setCurrentLoc(updateLocationMsg.location);
    }

    /**
     * Builds button actions from the control's annotation controls for the clicked annotation view
     * and runs the matching one, if any.
     */
    @Override
    public void onViewClick(SView view, SFormValue formValue) {
        SButtonActionFactory actionFactory = new SButtonActionFactory();
        actionFactory.setRequestor(requestor)
                .setParentView(this)
                .setButtons(advancedMapControl.getAnnotationControls())
                .setFormValue(formValue);
        Executor listener = actionFactory.getListener(view);
        if (listener != null) {
            listener.execute();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_menu_button:
                clickBottomMenu();
                break;
            case R.id.btn_add:
                addPin();
                break;
            case R.id.btn_edit:
                // Edit and delete read the selected marker from the button tag set by
                // setCurrentMarker, which is null when nothing is selected.
                editPin((Marker) v.getTag());
                break;
            case R.id.delete:
                deletePin((Marker) v.getTag());
                break;
            case R.id.expand_to_full_screen_button:
                openFullscreen(v);
                break;
            case R.id.list_button:
                openListView();
                break;
            case R.id.refresh:
                refresh();
                break;
            case R.id.share_button:
                shareMap();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the add form in mode 1 with an empty item bound to this control's data source and
     * parent item.
     */
    private void addPin() {
        SFormValue formValue = new SFormValue(advancedMapControl.getAddFormControlId());
        DatasourceItem item = DatasourceItem.createEmpty();
        item.setDataSourceId(advancedMapControl.getDataSourceId());
        item.setParentItem(parentDatasourceItem);
        formValue.setDatasourceItem(item);
        formValue.setMode(1);

        Bundle data = new Bundle();
        data.putString("parentControlId", advancedMapControl.getControlId());
        SnappiiApplication.getFormManager().pushForm(formValue, NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, data);
    }

    /**
     * Asks for confirmation before removeMarker deletes the item; with no marker selected it only
     * shows a toast.
     */
    private void deletePin(final Marker marker) {
        if (marker != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(Utils.getLocalString("deleteConfirmation", "Do you want to delete this item?"))
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            removeMarker(marker);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(Utils.getLocalString("cancelButton"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Toast.makeText(getContext(), Utils.getLocalString("noneSelectedMessage", "None selected"), Toast.LENGTH_LONG).show();
        }
    }

    private void editPin(Marker marker) {
        if (marker != null) {
            DatasourceItem item = data.get(marker.getId());
            onItemEdit(item);
        } else {
            Toast.makeText(getContext(), Utils.getLocalString("noneSelectedMessage", "None selected"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes a map snapshot, writes it to the screenshot file as PNG and sends it with an
     * ACTION_SEND intent; any failure is only printed.
     */
    private void shareMap() {
        final GoogleMap googleMap = getGoogleMap();
        final GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

            Bitmap bitmap;

            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                this.bitmap = bitmap;
                try {
                    File mediaFile = ViewUtils.getScreenShotFile();
                    FileOutputStream fout = new FileOutputStream(mediaFile);
                    // PNG is lossless, so the quality argument of 90 has no effect here.
                    this.bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
                    fout.flush();
                    fout.close();
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mediaFile));
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (googleMap == null) {
            showUnavailableMapMessage();
        } else {
            googleMap.snapshot(callback);
        }
    }

    /**
     * Opens the list form for the same data, bound to the parent item or, without one, to an empty
     * item.
     */
    private void openListView() {
        String controlId = advancedMapControl.getListRepresentationControlId();
        SFormValue formValue = new SFormValue(controlId);
        DatasourceItem item = parentDatasourceItem != null ? parentDatasourceItem : DatasourceItem.createEmpty();
        formValue.setDatasourceItem(item);
        SnappiiApplication.getFormManager().pushForm(formValue);
    }

    /**
     * Toggles the bottom menu; the button shows an up arrow when the menu is hidden and a down
     * arrow when it is open.
     */
    private void clickBottomMenu() {
        int visibility = bottomMenu.getVisibility();
        int drawableId;
        if (visibility == VISIBLE) {
            bottomMenu.setVisibility(GONE);
            drawableId = R.drawable.map_menu_up;
        } else {
            bottomMenu.setVisibility(VISIBLE);
            drawableId = R.drawable.map_menu_down;
        }
        bottomMenuButton.setBackgroundResource(drawableId);
    }

    /**
     * A null tag, which is the case before the first click, counts as true, so the first click
     * enters full screen; the tag is then flipped for the next click.
     */
    private void openFullscreen(View view) {
        // The tag holds whether the next click should enter full screen
        Boolean isMath = (Boolean) view.getTag();
        boolean openFullScreen = isMath == null || isMath;
        makeFullScreen(openFullScreen);
        view.setTag(!openFullScreen);
    }

    protected void setVisibilityOverlay(int visibility) {
        overlay.setVisibility(visibility);
    }

    /**
     * Takes effect on the next marker pass, since createCurrentPositionMarker is the only place
     * the circle is created.
     */
    protected void setDrawCurrentAccuracyCircle(boolean drawCurrentAccuracyCircle) {
        this.drawCurrentAccuracyCircle = drawCurrentAccuracyCircle;
    }

    /**
     * Empty hook that runs after the current-position marker and before the item markers in each
     * marker pass.
     */
    protected void doBeforeMarkerCreation() {
    }

    /**
     * Snapshot of this view's layout, used both for leaving full screen and for saved state;
     * prevScreenState links to the state saved before it, forming a stack.
     */
    public static class ScreenState implements Serializable {
        private static final long serialVersionUID = -6003088268144692823L;
        public int left;
        public int top;
        public int width;
        public int height;
        public int mapType;
        public SnappiiFrame frame;

        public int parentScrollY;
        public boolean isParentScrollable;
        public ScreenState prevScreenState;
        public boolean isFullscreen;
    }

    /**
     * Serializable camera and selection state returned by getState and read by loadState.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = 416917248270591860L;
        public double lat;
        public double lon;
        public float zoom;
        public float tilt;
        public float bearing;
        public String openedMarker;

        public ScreenState screenState;
    }
}
