/*
 * Photo input configuration that adds an image scale type (FIT_XY until set) and a default value
 * to BasePhotoInput.
 */
package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

import com.solrafen.snappii.interfaces.HasDefaultValue;

public class PhotoInput extends BasePhotoInput implements Scalable, HasDefaultValue {

    /**
     * Marked transient, so it is left out whenever the object is serialized.
     */
    private transient ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;

    private String defaultValue;

    public PhotoInput() {
    }

    public PhotoInput(SnappiiButton button) {
        super(button);
    }

    @Override
    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public void setImageScaleType(ImageView.ScaleType imageScaleType) {
        this.imageScaleType = imageScaleType;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
