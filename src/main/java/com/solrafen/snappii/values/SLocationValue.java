/*
 * Stores one geographic point as latitude, longitude and an optional description, on top of an
 * image value whose path can hold a map image. Text moves into and out of the fields through
 * setTextValue and toString, which share the same six-decimal format. addValueFieldToJSON writes
 * the point into the submitted JSON. Equality and hashing look only at the two coordinates.
 */
package com.solrafen.snappii.values;

import com.google.android.gms.maps.model.LatLng;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.utils.LocationUtils;

import java.text.DecimalFormat;
import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SLocationValue extends SImageValue {
	private static final long serialVersionUID = 7854180120826973041L;

	/**
	 * toString treats a zero in either coordinate as no location.
	 */
	private double latitude;
	private double longitude;	
	private String description;

    protected final void copyTo(SLocationValue value) {
        super.copyTo(value);
        value.latitude = latitude;
        value.longitude = longitude;
        value.description = description;
    }

    /**
     * Writes a nested value object in which the coordinates are strings and the address falls back
     * to an empty string when the description is null.
     */
    @Override
	protected void addValueFieldToJSON(JSONObject json) throws JSONException {
        JSONObject jsonValue = new JSONObject();
        json.put("value", jsonValue);

        jsonValue.put("address", getDescription() != null ? getDescription() : "");
        jsonValue.put("longitude", String.valueOf(getLongitude()));
        jsonValue.put("latitude", String.valueOf(getLatitude()));

        // If looking up the control or casting it to a location input throws, a warning is logged
        // and mapImage is left out, while the address and coordinates have already been written.
        try {
            boolean isIncludeMapImage = ((LocationInput) SnappiiApplication.getConfig().getControlById(getControlId())).isIncludeMapImage();
            jsonValue.put("mapImage", isIncludeMapImage && StringUtils.isNotBlank(getPath()) ? getPath() : "");
        } catch (Exception e) {
            Timber.w(e.toString());
        }
    }

	public SLocationValue() {}
	
	public SLocationValue(double latitude, double longitude, String description) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.description = description;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}	
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public LatLng toLatLng() {
		return new LatLng(latitude, longitude);
	}
	
	public SLocationValue clone(String controlId) {
		SLocationValue value = new SLocationValue();
		copyTo(value);
		value.setControlId(controlId);
		return value;
	}	

	/**
	 * Description and image path take no part, so two values at the same point are equal.
	 * Double.compare treats NaN as equal to itself and 0.0 as different from -0.0.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SLocationValue that = (SLocationValue) o;

		if (Double.compare(that.latitude, latitude) != 0) return false;
		return Double.compare(that.longitude, longitude) == 0;

	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		// Mixes the bits of each coordinate the way Double.hashCode does, over the same two fields
		// that equals compares.
		temp = Double.doubleToLongBits(latitude);
		result = (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public String getTextValue() {
		return toString();
	}

	/**
	 * Needs at least two comma-separated parts, and any extra parts are ignored. If the second
	 * part fails after the first has already been assigned, clear resets both, so no half-updated
	 * point remains.
	 */
	@Override
	public void setTextValue(String textValue) {
		if (!StringUtils.isEmpty(textValue)) {
			String[] latLongStrings = textValue.split(",");
			if (latLongStrings.length >= 2) {
				DecimalFormat format = getDecimalFormat();
				try {
					latitude = format.parse(latLongStrings[0]).doubleValue();
					longitude = format.parse(latLongStrings[1]).doubleValue();
				} catch (ParseException e) {
					Timber.e(e, "Can't parse location from string");
					clear();
				}
				return;
			}
		}
		clear();
	}

	private void clear() {
		longitude = 0;
		latitude = 0;
		super.setTextValue("");
	}

	@Override
	public String toString() {
		// For example, latitude 12.3456789 and longitude 5 print as the digits 12.345679 and 5,
		// joined by a comma.
		if (longitude == 0 || latitude == 0) {
			return "";
		}

		DecimalFormat format = getDecimalFormat();
		return format.format(latitude) + "," + format.format(longitude);
	}

	private DecimalFormat getDecimalFormat() {
		return com.solrafen.snappii.utils.StringUtils.createFormatWithDecimalSeparator("###.######");
	}

	public static SLocationValue createEmpty() {
		SLocationValue value = new SLocationValue();
		value.setEmpty(true);
		return value;
	}

	/**
	 * Points the inherited image path at a map image URL for the current coordinates, so the
	 * coordinates must be set first.
	 */
	public void initializeDefault() {
		setPath(LocationUtils.getMapImageUrlDefaultSize(getLatitude(), getLongitude()));
	}
}
