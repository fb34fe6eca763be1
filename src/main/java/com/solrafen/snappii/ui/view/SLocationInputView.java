/*
 * Form input for a map location, shown as an icon view with an optional map image. createView
 * configures it from a LocationInput. Clicks go to the button click listener, and the picker's
 * result comes back through onActivityResult. That method builds a value from latitude, longitude,
 * address and image path and passes it to setValue. setValue clones the value under this view's
 * control id, fills an empty default value with the application's current location, shows the
 * image when there is a path and notifies the view listener. When the view first gets a real size,
 * onSizeChanged fills a missing image path with a map image URL sized to the view.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.values.SLocationValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SLocationInputView extends ImageIconInputView<SLocationValue>
                                implements SCanBeChanged, SCanBeCleared, SView<SLocationValue>, WaitActivityResult {
    private SLocationValue location = SLocationValue.createEmpty();
    private boolean hasDefault;
    /**
     * Map type from the last accepted result. It is -1 until such a result arrives or when the
     * result lacks the key.
     */
    private int mapType = -1;

    public SLocationInputView(Context context) {
        super(context);
        initIconResourceId(R.drawable.ic_location_black_48dp);
    }

    public SLocationValue getValue() {
        return (location != null ? location.clone(getControlId()) : null);
    }

    public void setValue(SLocationValue location) {
        if (location == null) {
            this.location = SLocationValue.createEmpty();
            this.location.setControlId(getControlId());
        } else {
            this.location = location.clone(getControlId());
        }

        // isDefault is a Boolean that may be null. Only an explicit true on an empty value
        // triggers the fill-in from the current location.
        if (this.location.isEmpty() && this.location.isDefault() != null && this.location.isDefault()) {
            Location loc = SnappiiApplication.getInstance().getLocation();
            this.location.setLatitude(loc.getLatitude());
            this.location.setLongitude(loc.getLongitude());
            this.location.setEmpty(false);
        }

        String path = this.location.getPath();
        if (StringUtils.isNotBlank(path)) {
            showImage(path);
        } else {
            hideImage();
        }

        notifyViewListener(this.location);
    }

    public static SLocationInputView createView(Context context, LocationInput in) {
        SLocationInputView v = new SLocationInputView(context);
        v.setControlId(in.getControlId());
        v.setFrame(in.getFrame());
        v.setRequired(in.isRequired());
        v.setHasDefault(in.isDefaultValue());
        v.setScaleType(in.getImageScaleType());
        return v;
    }

    @Override
    protected void onClickInternal(View v) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    public boolean isEmpty() {
        SLocationValue value = getValue();
        return (value == null || value.isEmpty());
    }

    @Override
    public void clear() {
        setValue(SLocationValue.createEmpty());
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Returns false on every path, including a handled result.
        if (getControlId().equals(bundle.getControlId())) {
            Timber.d(bundle.toString());
            if (bundle.getResultCode() == Activity.RESULT_OK) {
                Bundle extras = bundle.getData().getExtras();
                // Bundle getters give 0.0 for a missing coordinate and null for a missing address
                // or file.
                double lon = extras.getDouble("longitude");
                double lat = extras.getDouble("latitude");
                String address = extras.getString("address");
                String path = extras.getString("file");
                mapType = extras.getInt("mapType", -1);

                SLocationValue value = new SLocationValue(lat, lon, address);
                value.setPath(path);
                // Marked not default so setValue keeps the picked point instead of replacing it
                // with the current location.
                value.setDefault(false);
                setValue(value);
                notifyUserInputListener();
            }
        }
        return false;
    }

    public void setHasDefault(boolean hasDefault) {
        this.hasDefault = hasDefault;
    }

    public void setEnabled(boolean enabled) {
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (location != null) {
                location.setEnabled(enabled);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Skips zero sizes and repeat calls with an unchanged size, because the map URL needs the
        // real width and height.
        if (w == 0 || h == 0 || (w == oldw && h == oldh)) {
            return;
        }
        if (!location.isEmpty() && StringUtils.isBlank(location.getPath())) {
            String path = LocationUtils.getMapImageUrl(location.getLatitude(), location.getLongitude(), getWidth(), getHeight());
            location.setPath(path);
            location.setEmpty(false);
            // Passing the field back through setValue stores a clone, shows the new image and
            // notifies the view listener.
            setValue(location);
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void onClearInput() {
        // The user input listener is told before the value is cleared.
        notifyUserInputListener();
        clear();
    }
}
