/*
 * Mirrors a form view's enabled flag, visibility and text value onto a string-valued PDF overlay;
 * subclasses extend or replace syncOverlay to push more.
 */
package com.solrafen.snappii.ui.view.pdf.binder

import com.snappii.library.pdf.overlay.PdfOverlay
import com.solrafen.snappii.ui.view.SView
import com.solrafen.snappii.values.SValue

open class ClickableOverlayBinder<T : SValue>(
    val formView: SView<T>,
    private val pdfOverlay: PdfOverlay<String>
) : SPdfOverlayBinder<String>(formView.controlId) {

    override fun syncOverlay() {
        pdfOverlay.apply {
            isEnabled = formView.isViewEnabled
            isVisible = formView.isVisible
            value = formView.value.textValue
        }
    }

}
