/*
 * Button holding a URL, a field id and a second image URL, each with a plain getter and setter;
 * url starts empty, fieldId starts as FieldId.EMPTY, and imageUrl2 stays null until set.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

public class PDFButton extends SnappiiButton {

    private String url = "";
    private FieldId fieldId = FieldId.EMPTY;
    private String imageUrl2;

    public PDFButton() {
    }

    /**
     * The superclass constructor handles the given button; url, fieldId and imageUrl2 keep their
     * defaults.
     */
    public PDFButton(SnappiiButton snappiiButton) {
        super(snappiiButton);
    }

    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImageUrl2(String imageUrl2){
        this.imageUrl2 = imageUrl2;
    }

    public String getImageUrl2(){
        return imageUrl2;
    }
}
