/*
 * Configures a location form input. It names separate fields for the location, the resolved
 * address and a map image, plus the parameter names under which latitude, longitude, address and
 * map image are sent. It also carries a default value, a flag telling whether that default
 * applies, and the scale type for the map image. getFieldId reports the location field, so
 * HasFieldId callers treat the location as this input's main field.
 */
package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.HasDefaultValueByFormula;

public class LocationInput extends FormInput implements HasFieldId, Scalable, HasDefaultValueByFormula {
    /**
     * All three field ids start as FieldId.EMPTY and the parameter names as empty strings rather
     * than null.
     */
    private FieldId locationFieldId = FieldId.EMPTY;
    private FieldId addressFieldId = FieldId.EMPTY;
    private FieldId mapImageFieldId = FieldId.EMPTY;
    private String latitudeParameterName = "";
    private String longitudeParameterName = "";
    private String addressParameterName = "";
    private String mapImageParameterName = "";
    private double latitude = 0;
    private double longitude = 0;
    private String defaultValue = "";
    private boolean includeMapImage;
    private boolean isDefaultValue;

    /**
     * Transient, so serialization skips it; a new instance holds FIT_XY until setImageScaleType is
     * called.
     */
    private transient ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;

    public LocationInput() {

    }

    public LocationInput(SnappiiButton parent) {
        super(parent);
    }

    public FieldId getLocationFieldId() {
        return locationFieldId;
    }

    public void setLocationFieldId(FieldId locationFieldId) {
        this.locationFieldId = locationFieldId;
    }

    public FieldId getAddressFieldId() {
        return addressFieldId;
    }

    public void setAddressFieldId(FieldId addressFieldId) {
        this.addressFieldId = addressFieldId;
    }

    public FieldId getMapImageFieldId() {
        return mapImageFieldId;
    }

    public void setMapImageFieldId(FieldId mapImageFieldId) {
        this.mapImageFieldId = mapImageFieldId;
    }

    public void setLatitudeParameterName(String latitudeParameterName) {
        this.latitudeParameterName = latitudeParameterName;
    }

    public String getLatitudeParameterName() {
        return latitudeParameterName;
    }

    public void setLongitudeParameterName(String longitudeParameterName) {
        this.longitudeParameterName = longitudeParameterName;
    }

    public String getLongitudeParameterName() {
        return longitudeParameterName;
    }

    public void setAddressParameterName(String addressParameterName) {
        this.addressParameterName = addressParameterName;
    }

    public String getAddressParameterName() {
        return addressParameterName;
    }

    public void setIncludeMapImage(boolean includeMapImage) {
        this.includeMapImage = includeMapImage;
    }

    public boolean isIncludeMapImage() {
        return includeMapImage;
    }

    public void setMapImageParameterName(String parameterName) {
        this.mapImageParameterName = parameterName;
    }

    public String getMapImageParameterName() {
        return mapImageParameterName;
    }

    /**
     * Reports the boolean flag, not the text; the text comes from getDefaultValue.
     */
    public boolean isDefaultValue() {
        return isDefaultValue;
    }

    /**
     * This boolean overload sets only the flag, while the String overload below sets the default
     * text, so setDefaultValue(true) and setDefaultValue("x") change different fields.
     */
    public void setDefaultValue(boolean isDefaultValue) {
        this.isDefaultValue = isDefaultValue;
    }

    public FieldId getFieldId() {
        return getLocationFieldId();
    }

    /**
     * Implements HasDefaultValueByFormula; returns the empty string until setDefaultValue(String)
     * stores something else.
     */
    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        this.imageScaleType = scaleType;
    }

}
