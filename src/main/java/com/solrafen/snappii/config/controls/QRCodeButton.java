/*
 * Button settings for showing a QR code: an image URL and the encoded content, both empty by
 * default, plus a front-camera flag that starts false.
 */
package com.solrafen.snappii.config.controls;

public class QRCodeButton extends SnappiiButton {
    private String qrCodeImageUrl = "";
    private String qrCodeContent = "";
    private boolean useFrontCamera = false;

    public QRCodeButton() {
    }

    /**
     * Copies the shared button settings from another button.
     */
    public QRCodeButton(SnappiiButton other) {
        super(other);
    }

    public void setQrCodeImageUrl(String url) {
        qrCodeImageUrl = url;
    }

    public void setQrCodeContent(String content) {
        qrCodeContent = content;
    }

    public String getQrCodeContent() {
        return qrCodeContent;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }
}
