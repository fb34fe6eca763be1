/*
 * Builds a new form for the button's control that holds one SScannerDetailValue under the fixed
 * "scanner-detail" control id. The value carries the button's QR content and camera choice, and
 * the form is pushed through the form manager.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.QRCodeButton;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SScannerDetailValue;

/**
 * Opens the code details screen for the button's QR code content.
 */
public class QrCodeButtonListener implements Executor {
    private final QRCodeButton button;

    public QrCodeButtonListener(Context context, QRCodeButton button) {
        this.button = button;
    }

    @Override
    public void execute() {
        SScannerDetailValue value = new SScannerDetailValue();
        value.setControlId("scanner-detail");
        value.setContent(button.getQrCodeContent());
        value.setUseFrontCamera(button.isUseFrontCamera());
        // Explicitly set to false so the details screen receives the flag for this content rather
        // than relying on a default.
        value.setNotShowActions(false);
        SFormValue formValue = new SFormValue(button.getControlId());
        formValue.addControlValue(value);
        SnappiiApplication.getFormManager().pushForm(formValue);
    }
}
