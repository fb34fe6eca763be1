/*
 * Shows tracked items as markers on a Google map and, when routes are enabled in the tracking
 * settings, draws each item's recorded path as a polyline. After markers are created, session ids
 * from the loaded items go to GetRouteInteractor, which emits one route per session on the main
 * thread. RouteSubscriber passes each route to addRoute, which stores the polyline under the
 * marker id that createMarker recorded for that session. While the view is attached, a main-looper
 * Handler reposts MapUpdaterRunnable every refresh interval. The track button toggles visibility
 * of all stored polylines.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.TrackingSettings;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.ColorUtils;
import com.solrafen.snappii.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class GeotrackingMapView extends AdvancedMapView {

	/**
	 * Polylines keyed by marker id, so removeMarker can drop a marker's route and clearPolylines
	 * can remove them all from the map.
	 */
	private Map<String, Polyline> routes = new HashMap<String, Polyline>();
	/**
	 * Session id to marker id, filled in createMarker and read in addRoute; this is why routes are
	 * only requested after markers are created.
	 */
	private HashMap<String, String> markers = new HashMap<String, String>();

	private long autoRefreshInterval;
	/**
	 * Visibility given to each new polyline in addRoute and flipped by the track button.
	 */
	private boolean isShowRoutes = true;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Null means no update is scheduled; startpMapAutoUpdate checks it so attaching twice does not
	 * post two loops.
	 */
	private Runnable dataUpdaterRunnable = null;

	private boolean isEnableRoutes;

	private GetRouteInteractor getRouteInteractor;
	private SystemButton trackButton;

	public GeotrackingMapView(Context context,
							  AdvancedMapControl advancedMapControl) {
		super(context, advancedMapControl);
		trackButton = (SystemButton) findViewById(com.snappii_corp.task_manager.R.id.track);

		// The refresh rate is multiplied with a long literal, so for example 30 gives 30000 and
		// large values cannot overflow int arithmetic.
		TrackingSettings trackingSettings = advancedMapControl
				.getTrackingSettings();
		// to millis
		autoRefreshInterval = trackingSettings.getRefreshRate() * 1000L;
		isEnableRoutes = trackingSettings.isEnableRoutes();
		if (isEnableRoutes) {
			trackButton.setVisibility(View.VISIBLE);
			trackButton.setOnClickListener(this);
		} else {
			trackButton.setVisibility(View.GONE);
		}
		trackButton.setText("Show routes");
		setDrawCurrentAccuracyCircle(true);
		// Route queries run on the io scheduler, and results are delivered on the Android main
		// thread, where polylines may be added to the map.
		getRouteInteractor = new GetRouteInteractor(Schedulers.io(), AndroidSchedulers.mainThread());
	}

	public static SView createView(Context context, AdvancedMapControl properties, DatasourceItem parentDatasourceItem) {
		GeotrackingMapView view = new GeotrackingMapView(context, properties);
		view.setParentDatasourceItem(parentDatasourceItem);
		return view;
	}

	/**
	 * The route is drawn 7 pixels wide in the color from getRouteColor and starts hidden or shown
	 * according to isShowRoutes.
	 */
	protected void addRoute(String sessionId, LatLng[] route) {
		String markerId = markers.get(sessionId);
		GoogleMap map = getGoogleMap();
		if (map != null) {
			int color = getRouteColor();
			Polyline polyline = map.addPolyline(new PolylineOptions()
					.add(route)
					.width(7)
					.color(color));
			polyline.setVisible(isShowRoutes);
			routes.put(markerId, polyline);
		}
	}

	private int getRouteColor() {
		// With different colors enabled each call takes the next color from ColorUtils, so routes
		// added one after another get their own colors; otherwise all share the default.
		return advancedMapControl.getTrackingSettings().isDifferentColors() ? ColorUtils.getNextColor() : ColorUtils
				.getDefaultColor();
	}

	private void setVisibleRoutes(boolean visible) {
		for (Polyline polyline : routes.values()) {
			polyline.setVisible(visible);
		}

	}

	/**
	 * Any route at z-index 100 is set back to 0, including the route of the given marker.
	 */
	private void setRouteForCurrnetMarkerBolder(Marker marker) {
		if (marker == null)
			return;

		if (routes.size() > 0) {

			Set<String> keys = routes.keySet();
			for (String key : keys) {
				final Polyline route = routes.get(key);
				if (route != null) {
					if (route.getZIndex() == 100.0F) {
						route.setZIndex(0);
					}
				}
			}

			final String markerId = marker.getId();
			final Polyline route = markerId == null ? null : routes.get(markerId);
			if (route != null) {
				if (route.getZIndex() == 100.0F) {
					route.setZIndex(0);
				}
			}
		}
	}

	@Override
	protected void setCurrentMarker(Marker marker) {
		super.setCurrentMarker(marker);
		setRouteForCurrnetMarkerBolder(marker);
	}

	@Override
	public boolean isVisible() {
		return ViewUtils.isVisible(this);
	}

	@Override
	public void setVisible(boolean visible) {
		ViewUtils.setVisible(this, visible);
	}

	@Override
	protected void clearMap(GoogleMap map) {
		super.clearMap(map);
		clearPolylines();
		markers.clear();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startpMapAutoUpdate();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The pending route load is unsubscribed on detach so no route is added to a view that has
		// left the window.
		stopMapAutoUpdate();
		getRouteInteractor.unsubscribe();
		super.onDetachedFromWindow();
	}

	@Override
	protected Marker createMarker(DatasourceItem item,
								  LatLngBounds.Builder loadedMarkersPositionsBuiler, GoogleMap googleMap) {
		Marker marker = super.createMarker(item, loadedMarkersPositionsBuiler, googleMap);
		if (marker != null && item != null) {
			String sessionId = item.getRawValues().get(
					"sessionId");
			// A later item with the same session id overwrites the earlier marker id.
			markers.put(sessionId, marker.getId());
		}

		return marker;
	}

	@Override
	protected void doAfterMarkersCreation() {
		super.doAfterMarkersCreation();

		if (isEnableRoutes) {
			updateRoute();
		}
	}

	private void updateRoute() {

		// Iterables.transform gives a lazy view over data.values(), so session ids are read again
		// when the interactor iterates it on the io thread.
		Iterable<String> markersSessionIdIterable = Iterables.transform(data.values(),
				new Function<DatasourceItem, String>() {
					@Override
					public String apply(DatasourceItem input) {
						return input.getRawValues().get("sessionId");
					}
				});
		if (Iterables.isEmpty(markersSessionIdIterable)) {
			return;
		}

		// The table name comes through two config lookups: the map's data source names a
		// geotracking data source id, and that data source holds the table name.
		int settingsDataSourceId = SnappiiApplication.getConfig()
				.getDataSourceById(advancedMapControl.getDataSourceId())
				.getGeotrackingSettings().getDynamoDataSourceId();
		String tableName = SnappiiApplication.getConfig()
				.getDataSourceById(settingsDataSourceId).getGeotrackingDynamoDbSettings().getTableName();
		RouteSubscriber subscriber = new RouteSubscriber(this);
		RouteRequest routeRequest = new RouteRequest(tableName, markersSessionIdIterable);
		getRouteInteractor.execute(routeRequest, subscriber);
	}

	private void clearPolylines() {
		for (Polyline p : routes.values()) {
			p.remove();
		}
		routes.clear();
	}

	@Override
	protected void removeMarker(Marker marker) {
		String markerId = marker.getId();
		// The polyline is removed from the map before its entry is dropped, otherwise it would
		// stay drawn with no reference left.
		if (routes.get(markerId) != null) {
			routes.get(markerId).remove();
			routes.remove(markerId);
		}
		markers.remove(markerId);
		super.removeMarker(marker);
		Timber.i("deleted marker: " + markerId);
	}

	@Override
	protected void renderView() {
		super.renderView();
		if (trackButton != null) {
			if (advancedMapControl.getTrackingSettings().isEnableRoutes()) {
				trackButton.setVisibility(View.VISIBLE);
			} else {
				trackButton.setVisibility(View.GONE);
			}
		}
	}

	public void startpMapAutoUpdate() {

		if (dataUpdaterRunnable == null) {
			dataUpdaterRunnable = new MapUpdaterRunnable(this);
			handler.postDelayed(dataUpdaterRunnable, autoRefreshInterval);

		}
	}

	public void stopMapAutoUpdate() {
		// Clearing the field lets a later startpMapAutoUpdate schedule a new loop.
		handler.removeCallbacks(dataUpdaterRunnable);
		dataUpdaterRunnable = null;
	}

	/**
	 * The runnable reposts itself after each run, so updates repeat every interval; a view that is
	 * not VISIBLE skips refresh but keeps the schedule.
	 */
	private void doUpdate() {
		if (getVisibility() == VISIBLE) {
			refresh();
		}
		handler.postDelayed(dataUpdaterRunnable, autoRefreshInterval);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (com.snappii_corp.task_manager.R.id.track == v.getId()) {
			updateRoutesOverlay();
		}
	}

	private void updateRoutesOverlay() {
		// The button label names the next action, so showing routes sets it to "Hide routes".
		if (!isShowRoutes) {
			trackButton.setText("Hide routes");
			setVisibleRoutes(true);
		} else {
			setVisibleRoutes(false);
			trackButton.setText("Show routes");
		}
		isShowRoutes = !isShowRoutes;
	}



	/**
	 * Holds the view weakly so a queued handler message does not keep a detached view in memory.
	 */
	private static final class MapUpdaterRunnable implements Runnable {

		private final WeakReference<GeotrackingMapView> view;

		MapUpdaterRunnable(GeotrackingMapView view) {
			this.view = new WeakReference<GeotrackingMapView>(view);
		}

		@Override
		public void run() {
			GeotrackingMapView geotrackingMapView = view.get();
			if (geotrackingMapView != null) {
				geotrackingMapView.doUpdate();
			}
		}
	}

	/**
	 * Adds one route per emitted response; on completion or error it hides the loading overlay.
	 */
	private static final class RouteSubscriber extends Subscriber<RouteResponse> {

		private WeakReference<GeotrackingMapView> mapViewWeakReference;

		RouteSubscriber(GeotrackingMapView mapView) {
			mapViewWeakReference = new WeakReference<GeotrackingMapView>(mapView);
		}

		@Override
		public void onCompleted() {
			GeotrackingMapView mapView = mapViewWeakReference.get();
			if (mapView != null) {
				mapView.setVisibilityOverlay(View.GONE);
			}
		}

		@Override
		public void onError(Throwable e) {
			GeotrackingMapView mapView = mapViewWeakReference.get();
			if (mapView != null) {
				mapView.setVisibilityOverlay(View.GONE);
			}
		}

		@Override
		public void onNext(RouteResponse response) {
			GeotrackingMapView mapView = mapViewWeakReference.get();
			if (mapView != null) {
				mapView.addRoute(response.getSessionId(), response.getRoute());
			}
		}
	}
}
