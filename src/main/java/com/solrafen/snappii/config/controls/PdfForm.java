package com.solrafen.snappii.config.controls;

/**
 * A form that can show as its pdf template.
 */
public interface PdfForm {

    boolean isViewAsPdf();

    String getPdfTemplate();
}
