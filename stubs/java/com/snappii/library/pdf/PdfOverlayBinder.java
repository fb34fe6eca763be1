// Stand-in for the maker's PdfOverlayBinder: copies a form control's state onto its overlay on the PDF page, and a
// value the user enters on the overlay back to the control.
package com.snappii.library.pdf;

public interface PdfOverlayBinder<T> {
    void syncOverlay();

    // Overlays the user can't fill need no way back
    default void syncFormView(T value) {
    }
}
