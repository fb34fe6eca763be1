/*
 * Sets a static image control's PDF overlay to its image path, or to null when the value is empty;
 * visibility and enabled state are left untouched.
 */
package com.solrafen.snappii.ui.view.pdf.binder

import com.snappii.library.pdf.overlay.ImagePdfOverlay
import com.solrafen.snappii.SnappiiApplication
import com.solrafen.snappii.config.controls.SnappiiButton
import com.solrafen.snappii.ui.view.SImageView

class ImageOverlayBinder(private val formView: SImageView, private val pdfOverlay: ImagePdfOverlay) : SPdfOverlayBinder<String>(formView.controlId) {

    override fun syncOverlay() {
        val formValue = formView.value
        val value = if (formValue.isEmpty) {
            null
        } else {
            // A filled value without a path falls back to the configured control's imageUrl.
            formValue.path ?: (SnappiiApplication.getConfig()?.getControlById(controlId) as SnappiiButton?)?.imageUrl
        }

        pdfOverlay.value = value
    }
}
