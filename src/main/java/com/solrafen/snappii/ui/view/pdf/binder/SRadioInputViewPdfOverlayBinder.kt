/*
 * Keeps a radio PDF overlay and a radio form view in step both ways, pushing checked state,
 * enabled flag and visibility outward.
 */
package com.solrafen.snappii.ui.view.pdf.binder

import com.snappii.library.pdf.overlay.RadioPdfOverlay
import com.solrafen.snappii.ui.view.SRadioInputView

class SRadioInputViewPdfOverlayBinder(
    private val formView: SRadioInputView,
    private val pdfOverlay: RadioPdfOverlay
) : SPdfOverlayBinder<Boolean>(formView.controlId) {

    override fun syncOverlay() {
        pdfOverlay.apply {
            value = formView.value.isChecked
            this.isEnabled = formView.isViewEnabled
            isVisible = formView.isVisible
        }
    }

    /**
     * Writes a selection made on the overlay back into the form view.
     */
    override fun syncFormView(value: Boolean) {
        formView.isChecked = value
    }
}
