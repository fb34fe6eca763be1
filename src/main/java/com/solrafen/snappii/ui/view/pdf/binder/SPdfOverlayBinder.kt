/*
 * Base for PDF overlay binders, holding the form control id each binder syncs.
 */
package com.solrafen.snappii.ui.view.pdf.binder

import com.snappii.library.pdf.PdfOverlayBinder

abstract class SPdfOverlayBinder<T>(val controlId: String) : PdfOverlayBinder<T>
