/*
 * Describes an audio recording input of a form: the longest recording allowed, its quality, and
 * the data source field that receives it, which HasFieldId exposes.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

public class AudioInput extends FormInput implements HasFieldId {

    /**
     * Zero until set; the shown code puts no range on it.
     */
    private int maxDuration;
    /**
     * Quality starts as MEDIUM and the field as FieldId.EMPTY, so the getters return those values
     * until a setter replaces them.
     */
    private RecordQuality recordQuality = RecordQuality.MEDIUM;
    private FieldId fieldId = FieldId.EMPTY;

    public AudioInput() {
    }

    public AudioInput(SnappiiButton button) {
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
}
