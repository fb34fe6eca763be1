/*
 * Describes an image control: a button subtype that names the field whose value supplies the
 * image, whether the image keeps its original aspect ratio, and the scale type used to draw it.
 * getFieldId exposes the image field through the HasFieldId contract.
 */
package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

import com.solrafen.snappii.config.FieldId;

public class Image extends SnappiiButton implements HasFieldId, Scalable {
    private FieldId imageFieldId = FieldId.EMPTY;
    private boolean keepOriginalRatio = false;

    /**
     * Transient, so serialization skips it; a new instance holds FIT_XY until setImageScaleType
     * changes it.
     */
    private transient ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;

    public Image() {
    }

    public Image(SnappiiButton parent) {
        super(parent);
    }

    public void setImageFieldId(FieldId imageFieldId) {
        this.imageFieldId = imageFieldId;
    }

    public FieldId getImageFieldId() {
        return imageFieldId;
    }

    public FieldId getFieldId() {
        return getImageFieldId();
    }

    public void setKeepOriginalRatio(boolean keepOriginalRatio) {
        this.keepOriginalRatio = keepOriginalRatio;
    }

    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        this.imageScaleType = scaleType;
    }
}
