/*
 * Button settings for a PDF viewer: a URL and a field id, which it exposes through HasFieldId,
 * plus a second icon string that has a setter but no getter.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

public class PDFViewerControl extends SnappiiButton implements HasFieldId {

    private String url = "";
    /**
     * Starts as FieldId.EMPTY rather than null, so getFieldId returns a value even when setFieldId
     * is never called.
     */
    private FieldId fieldId = FieldId.EMPTY;
    private String icon2 = "";

    public PDFViewerControl() {
    }
    public PDFViewerControl(String controlId){
        this.setControlId(controlId);
    }

    /**
     * Passes the given button to the superclass constructor. url, fieldId and icon2 keep their
     * defaults.
     */
    public PDFViewerControl(SnappiiButton snappiiButton) {
        super(snappiiButton);
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIcon2(String icon2) {
        this.icon2 = icon2;
    }
}
