/*
 * Scanner button settings kept as four flags: show a scan button, load a QR code list, hide
 * actions and use the front camera. All are false until set.
 */
package com.solrafen.snappii.config.controls;

public class QRScannerButton extends SnappiiButton {
    private boolean showScanButton;
    private boolean loadQRCodeList;
    private boolean notShowActions;
    private boolean useFrontCamera = false;

    public QRScannerButton() {
    }

    /**
     * Only the control id is set, so every flag keeps its default of false.
     */
    public QRScannerButton(String controlId) {
        setControlId(controlId);
    }

    public void setShowScanButton(boolean value) {
        showScanButton = value;
    }

    public boolean getShowScanButton() {
        return showScanButton;
    }

    public void setLoadQRCodeList(boolean value) {
        loadQRCodeList = value;
    }

    /**
     * Returns the value set by setLoadQRCodeList.
     */
    public boolean getLoadQRCodeLeft() {
        return loadQRCodeList;
    }

    public void setNotShowActions(boolean value) {
        notShowActions = value;
    }

    public boolean getNotShowActions() {
        return notShowActions;
    }

    public void setUseFrontCamera(boolean value) {
        useFrontCamera = value;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }
}
