/*
 * Holds the settings of a drawing form field: the field its result is stored in, an optional
 * default value and how the image is scaled when shown. Values start as FieldId.EMPTY, null and
 * FIT_XY, and they change only through the setters.
 */
package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.HasDefaultValue;

public class DrawingInput extends FormInput implements HasFieldId, Scalable, HasDefaultValue {

    private FieldId fieldId = FieldId.EMPTY;
    private String defaultValue;
    /**
     * Marked transient, so serialization leaves it out.
     */
    private transient ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;

    public DrawingInput() {
    }

    public DrawingInput(SnappiiButton base) {
        super(base);
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    @Override
    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        this.imageScaleType = scaleType;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
