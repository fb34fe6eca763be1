/*
 * Moves a text input's value to a PDF text-input overlay and takes edits back, reformatting phone
 * numbers on the way out. For phone fields, afterCreate also gives the overlay a formatter for
 * typing.
 */
package com.solrafen.snappii.ui.view.pdf.binder

import android.os.Build
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import com.snappii.library.pdf.overlay.TextInputPdfOverlay
import com.solrafen.snappii.config.controls.DataType
import com.solrafen.snappii.ui.view.STextInputView
import java.util.Locale

class TextPdfOverlayBinder(private val formView: STextInputView, private val overlay: TextInputPdfOverlay) : SPdfOverlayBinder<String>(formView.controlId) {

    override fun syncOverlay() {
        val text = formView.value.textValue
        if (formView.getDataType() == DataType.PHONE) {
            overlay.value = formatPhoneNumber(text)
        } else {
            overlay.value = text
        }
    }

    override fun syncFormView(value: String) {
        formView.setText(value)
    }

    private fun formatPhoneNumber(input: String): String {
        var input = input
        // Inputs of three characters or fewer, such as 911, are returned unchanged.
        if (input.length > 3) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // unparseable numbers come back as null and are left unformatted
                input = PhoneNumberUtils.formatNumber(input, Locale.getDefault().country) ?: input
            } else {
                // Below Lollipop, the formatter takes no country code.
                input = PhoneNumberUtils.formatNumber(input)
            }
        }
        return input
    }

    /**
     * Kept apart from construction; for phone fields it attaches a watcher that formats text while
     * the overlay is edited, and other data types leave the formatter unset.
     */
    fun afterCreate() {
        if (formView.getDataType() == DataType.PHONE) {
            overlay.formatter = PhoneNumberFormattingTextWatcher()
        }
    }
}
