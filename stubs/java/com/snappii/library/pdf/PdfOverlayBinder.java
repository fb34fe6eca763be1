// Stand-in for the maker's PdfOverlayBinder: copies a form control's state onto its overlay on the PDF page.
package com.snappii.library.pdf;

public interface PdfOverlayBinder<T> {
    void syncOverlay();
}
