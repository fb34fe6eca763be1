/*
 * Holds the settings for a form input that works with codes, QR or otherwise. It keeps field ids
 * for the code's data and image, an image name, a camera choice and how the image is scaled. Field
 * ids start as FieldId.EMPTY rather than null.
 */
package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

import com.solrafen.snappii.config.FieldId;

public class CodeInput extends FormInput implements Scalable {
    /**
     * Starts as an empty string rather than null.
     */
    private String parameterImageName = "";
    private FieldId codeDataFieldId = FieldId.EMPTY;
    private FieldId codeImageFieldId = FieldId.EMPTY;
    /**
     * Defaults to false until setQRCode is called.
     */
    private boolean isQRCode;
    private boolean useFrontCamera = false;
    /**
     * Marked transient, so Java serialization, and Gson by default, skip it. It holds FIT_XY until
     * setImageScaleType changes it.
     */
    private transient ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;

    public CodeInput() {
    }

    public CodeInput(SnappiiButton snappiiButton) {
        super(snappiiButton);
    }

    public String getParameterImageName() {
        return parameterImageName;
    }

    public void setParameterImageName(String parameterImageName) {
        this.parameterImageName = parameterImageName;
    }

    public FieldId getCodeDataFieldId() {
        return codeDataFieldId;
    }

    public void setCodeDataFieldId(FieldId codeDataFieldId) {
        this.codeDataFieldId = codeDataFieldId;
    }

    public FieldId getCodeImageFieldId() {
        return codeImageFieldId;
    }

    public void setCodeImageFieldId(FieldId codeImageFieldId) {
        this.codeImageFieldId = codeImageFieldId;
    }

    public boolean isQRCode() {
        return isQRCode;
    }

    public void setQRCode(boolean QRCode) {
        isQRCode = QRCode;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }

    @Override
    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        this.imageScaleType = scaleType;
    }
}
