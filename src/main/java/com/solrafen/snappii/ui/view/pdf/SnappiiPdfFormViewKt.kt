/*
 * Decides whether a control can be shown as a PDF form, and copies a frame's bounds onto a PDF
 * overlay as whole numbers.
 */
@file:JvmName("SnappiiPdfFormViewKt")

package com.solrafen.snappii.ui.view.pdf

import com.snappii.library.pdf.overlay.PdfOverlay
import com.solrafen.snappii.config.controls.Control
import com.solrafen.snappii.config.controls.PdfForm
import com.solrafen.snappii.config.controls.SnappiiFrame

import org.apache.commons.lang3.StringUtils

fun Control.canDisplayAsPdfForm(): Boolean {
    return when(this) {
        is PdfForm -> {
            // A blank or whitespace-only template fails even when viewing as PDF is enabled.
            return isViewAsPdf && StringUtils.isNotBlank(pdfTemplate)
        }
        else -> false
    }
}

fun PdfOverlay<*>.setFrame(frame: SnappiiFrame) {
    // toInt() truncates toward zero, so 12.9 becomes 12.
    x = frame.left.toInt()
    y = frame.top.toInt()
    width = frame.width.toInt()
    height = frame.height.toInt()
}
