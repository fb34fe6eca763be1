/*
 * Syncs a label's text, visibility and enabled state through the parent binder, then sets the
 * overlay font size from the label's config control.
 */
package com.solrafen.snappii.ui.view.pdf.binder

import com.snappii.library.pdf.overlay.TextPdfOverlay
import com.solrafen.snappii.config.controls.AdvancedLabel
import com.solrafen.snappii.config.controls.Label
import com.solrafen.snappii.config.controls.SnappiiButton
import com.solrafen.snappii.getControlById
import com.solrafen.snappii.ui.view.SSimpleLabelView
import com.solrafen.snappii.values.SValue

class TextLabelOverlayBinder(
    private val labelView: SSimpleLabelView,
    private val textPdfOverlay: TextPdfOverlay
) : ClickableOverlayBinder<SValue>(labelView, textPdfOverlay) {

    override fun syncOverlay() {
        // This runs first; when the control is neither a Label nor an AdvancedLabel, it is the
        // only sync and the font size stays unchanged.
        super.syncOverlay()
        val buttonControl = getControlById(labelView) as SnappiiButton?
        when (buttonControl) {
            is Label -> textPdfOverlay.fontSize = buttonControl.fontSize.toFloat()
            is AdvancedLabel -> textPdfOverlay.fontSize = buttonControl.textLabelTheme!!.fontSize
        }
    }
}
