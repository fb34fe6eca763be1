/*
 * Keeps a checkbox PDF overlay and a boolean form view in step both ways, pushing checked state,
 * enabled flag and visibility outward.
 */
package com.solrafen.snappii.ui.view.pdf.binder

import com.snappii.library.pdf.overlay.CheckboxPdfOverlay
import com.solrafen.snappii.ui.view.SBooleanInputView

class SBooleanInputViewPdfOverlayBinder(
    private val formView: SBooleanInputView,
    private val pdfOverlay: CheckboxPdfOverlay
) : SPdfOverlayBinder<Boolean>(formView.controlId) {

    override fun syncOverlay() {
        pdfOverlay.apply {
            isEnabled = formView.isViewEnabled
            isVisible = formView.isVisible
            value = formView.value.isChecked
        }
    }

    /**
     * Carries a check toggled on the overlay back into the form view.
     */
    override fun syncFormView(value: Boolean) {
        formView.isChecked = value
    }
}
