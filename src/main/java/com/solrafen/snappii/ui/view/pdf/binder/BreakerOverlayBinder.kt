/*
 * Copies a section breaker's color onto its PDF overlay; only the color is synced, not visibility
 * or enabled state.
 */
package com.solrafen.snappii.ui.view.pdf.binder

import com.snappii.library.pdf.overlay.BreakerPdfOverlay
import com.solrafen.snappii.ui.view.SSectionBreakerView

open class BreakerOverlayBinder(
    private val formView: SSectionBreakerView,
    private val pdfOverlay: BreakerPdfOverlay
) : SPdfOverlayBinder<Any>(formView.controlId) {

    override fun syncOverlay() {
        pdfOverlay.color = formView.color
    }
}
