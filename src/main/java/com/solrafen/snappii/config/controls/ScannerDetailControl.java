/*
 * Scanner detail settings: a QR code image URL, its content and a front-camera flag. Unlike
 * QRCodeButton, the strings start as null, not empty.
 */
package com.solrafen.snappii.config.controls;

public class ScannerDetailControl extends SnappiiButton {
    private String qrCodeImageUrl;
    private String qrCodeContent;
    private boolean useFrontCamera;

    /**
     * Only the control id is set, so the other fields stay null or false.
     */
    public ScannerDetailControl(String controlId) {
        setControlId(controlId);
    }

    public ScannerDetailControl() {
    }

    public void setQrCodeImageUrl(String value) {
        qrCodeImageUrl = value;
    }

    public String getQrCodeContent() {
        return qrCodeContent;
    }

    public void setQrCodeContent(String qrCodeContent) {
        this.qrCodeContent = qrCodeContent;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }
}
