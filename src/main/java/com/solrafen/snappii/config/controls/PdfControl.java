package com.solrafen.snappii.config.controls;

/**
 * A control that also has a place on the form's pdf.
 */
public interface PdfControl {

    SnappiiFrame getPdfFrame();

    String getControlId();
}
