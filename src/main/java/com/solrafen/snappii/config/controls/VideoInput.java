/*
 * Describes a video recording input of a form: the longest clip allowed, its quality, the field
 * that receives the video, a separate field for its thumbnail, and how the preview image scales.
 * HasFieldId and Scalable expose fieldId and the scale type.
 */
package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

import com.solrafen.snappii.config.FieldId;

public class VideoInput extends FormInput implements HasFieldId, Scalable {

    /**
     * Transient, so Java serialization skips it, and Gson also skips it by default; the scale type
     * has to be set again through setImageScaleType after such a round trip.
     */
    private transient ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;

    private int maxDuration;
    /**
     * MEDIUM quality and FieldId.EMPTY are the defaults until a setter replaces them.
     */
    private RecordQuality recordQuality = RecordQuality.MEDIUM;
    private FieldId fieldId = FieldId.EMPTY;
    /**
     * A plain string id, unlike fieldId, empty by default.
     */
    private String thumbnailFieldId = "";

    public VideoInput() {
    }

    public VideoInput(SnappiiButton button) {
        super(button);
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public RecordQuality getRecordQuality() {
        return recordQuality;
    }

    public void setRecordQuality(RecordQuality recordQuality) {
        this.recordQuality = recordQuality;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public String getThumbnailFieldId() {
        return thumbnailFieldId;
    }

    public void setThumbnailFieldId(String thumbnailFieldId) {
        this.thumbnailFieldId = thumbnailFieldId;
    }

    @Override
    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public void setImageScaleType(ImageView.ScaleType imageScaleType) {
        this.imageScaleType = imageScaleType;
    }
}
