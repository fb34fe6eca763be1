/*
 * Holds a list of location values and shows them on the map view as markers, one per location.
 * Tapping a marker's info window builds a directions URL. The URL runs from the location held by
 * the application instance to that marker, and it is handed to an ACTION_VIEW intent, which
 * Android routes to an app that can open it. Cloning shares the list rather than copying it.
 */
package com.solrafen.snappii.values;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ui.view.MapView;

import java.util.ArrayList;
import java.util.List;

public class SLocationListValue extends SValue implements MapView.MapData {

	private static final long serialVersionUID = -8003211653296881860L;

	private List<SLocationValue> data;
	
	/**
	 * Assigns the same list reference, so a clone and its source see each other's added or removed
	 * locations.
	 */
	protected final void copyTo(SLocationListValue value) {
	    super.copyTo(value);
	    value.data = data;
	}

	public SLocationListValue() {}
	
	public SLocationListValue(String controlId) {
		super(controlId);
	}
	
	public List<SLocationValue> getData() {
		return data;
	}

	public void setData(List<SLocationValue> data) {
		this.data = data;
	}	
	
	public SLocationListValue clone(String controlId) {
		SLocationListValue locationListValue = new SLocationListValue();
		copyTo(locationListValue);
		locationListValue.setControlId(controlId);
		return locationListValue;
	}

	/**
	 * Builds a fresh list on each call, with one red-icon marker per location in list order, each
	 * titled with its description. A null list yields an empty list, not null.
	 */
	public List<MarkerOptions> getMarkerOptions() {
		List<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
		if (data != null) {
			for (SLocationValue item : data) {
				markerOptions.add(new MarkerOptions()
						.position(item.toLatLng())
						.title(item.getDescription())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red)));
			}
		}
		return markerOptions;
	}

	@Override
	public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(final Context context) {
		return new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				final Location currentLocation = SnappiiApplication.getInstance().getLocation();
				// Does nothing when no location is known, or when either coordinate is equal to
				// the marker's.
				if (currentLocation == null
						|| currentLocation.getLatitude() == marker.getPosition().latitude
						|| currentLocation.getLongitude() == marker.getPosition().longitude) {
					return;
				}

				String currenLocationGoogle = currentLocation.getLatitude() + "," + currentLocation.getLongitude();
				String markerLocation = marker.getPosition().latitude + "," + marker.getPosition().longitude;

				String urlString = "http://maps.google.com/maps?saddr=" + currenLocationGoogle + "&daddr=" + markerLocation;

				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlString));
				context.startActivity(intent);
			}
		};
	}
}
