package com.solrafen.snappii.ui.view.pdf.binder

import android.util.Log
import com.snappii.library.pdf.overlay.ImagePdfOverlay
import com.snappii_corp.task_manager.R
import com.solrafen.snappii.SnappiiApplication
import com.solrafen.snappii.config.controls.CodeInput
import com.solrafen.snappii.config.controls.SnappiiButton
import com.solrafen.snappii.getControlById
import com.solrafen.snappii.ui.view.SAudioInputView
import com.solrafen.snappii.ui.view.SCodeInputView
import com.solrafen.snappii.ui.view.SDocumentInputView
import com.solrafen.snappii.ui.view.SImageInputView
import com.solrafen.snappii.ui.view.SLocationInputView
import com.solrafen.snappii.ui.view.SVideoInputView
import com.solrafen.snappii.ui.view.SView
import com.solrafen.snappii.values.SDocumentValue
import com.solrafen.snappii.values.SFileValue
import com.solrafen.snappii.values.SVideoValue

class ImageFileOverlayBinder(
    formView: SView<SFileValue>,
    private val imagePdfOverlay: ImagePdfOverlay
) : ClickableOverlayBinder<SFileValue>(formView, imagePdfOverlay) {

    override fun syncOverlay() {
        // Stays nullable because the code, image, location and fallback branches can pass a null
        // path through; description stays empty unless a branch sets it.
        var value: String?
        var description = ""

        val formValue = formView.value
        if (formView is SAudioInputView) {
            if (formValue.isEmpty) {
                value = "drawable://" + R.drawable.ic_file_audio
            } else {
                value = "drawable://" + R.drawable.ic_file_audio_256
                // The !! holds because isHttpUrl is true only for a non-null path; a local path
                // such as /sdcard/a.mp3 gets the pdfLinkedFile string filled with audio instead.
                description = if (isHttpUrl(formValue.path)) formValue.path!! else formView.getContext().resources.getString(R.string.pdfLinkedFile, "audio")
            }
        } else if (formView is SVideoInputView) {
            if (formValue.isEmpty) {
                value = "drawable://" + R.drawable.ic_file_video
            } else {
                // Uses the thumbnail only when the value is an SVideoValue that has one; otherwise
                // it uses the generic video icon.
                value = (formValue as? SVideoValue)?.thumbnail ?: "drawable://" + R.drawable.ic_file_video
                description = if (isHttpUrl(formValue.path)) formValue.path!! else formView.getContext().resources.getString(R.string.pdfLinkedFile, "video")
            }

        } else if (formView is SCodeInputView) {
            // The QR flag comes from this view's config control; a missing control or a non-QR
            // control falls back to the barcode icon.
            val codeInput = getControlById(formView) as CodeInput?
            val isQr = codeInput?.isQRCode ?: false

            if (formValue.isEmpty) {
                value = if (isQr) "drawable://" + R.drawable.ic_code_qr else "drawable://" + R.drawable.ic_code_barcode
            } else {
                value = formValue.path
            }
        } else if (formView is SImageInputView) {
            value = if (formValue.isEmpty) {
                // Type 2 gets the photo icon, and every other type gets the generic image icon.
                if (formView.type != 2) {
                    "drawable://" + R.drawable.ic_image
                } else {
                    "drawable://" + R.drawable.ic_photo
                }
            } else {
                formValue.path
            }

        } else if (formView is SLocationInputView) {
            value = if (formValue.isEmpty) {
                "drawable://" + R.drawable.ic_place
            } else {
                formValue.path
            }
        } else if (formView is SDocumentInputView) {
            if (formValue.isEmpty) {
                value = "drawable://" + formView.emptyDrawableRes
            } else {

                // Like video, a document shows its preview when it has one, else the same
                // empty-state icon the view uses.
                value = (formValue as? SDocumentValue)?.previewPath ?: "drawable://" + formView.emptyDrawableRes
                description = if (isHttpUrl(formValue.path)) formValue.path!! else formView.getContext().resources.getString(R.string.pdfLinkedFile, "document")
            }
        } else {
            if (formValue.isEmpty) {
                value = null
            } else {
                // Other views show no image when empty; a filled value without a path falls back
                // to the imageUrl of the config control with this controlId.
                value = formValue.path ?: (SnappiiApplication.getConfig()?.getControlById(controlId) as SnappiiButton?)?.imageUrl
            }
        }
        Log.d("PDF", "$value $description")
        imagePdfOverlay.apply {
            imagePdfOverlay.isEnabled = formView.isViewEnabled
            imagePdfOverlay.isVisible = formView.isVisible
            imagePdfOverlay.description = description
            imagePdfOverlay.value = value
        }
    }

    /**
     * Matches any path starting with http, so https links count too; a null path gives false.
     */
    private fun isHttpUrl(path: String?): Boolean {
        return path?.startsWith("http") ?: false
    }
}
