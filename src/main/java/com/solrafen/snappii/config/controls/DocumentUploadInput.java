/*
 * Holds the settings of a form field for uploading a document: the cloud storage name, the fields
 * that receive the uploaded file's URL and image, the accepted document type, an import flag and
 * help message options. It has no field id of its own. getFieldId reports the URL field id, so
 * code that asks any HasFieldId for its field gets the field where the URL is stored. All values
 * are filled in through setters after construction.
 */
package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.HelpMessageMode;

public class DocumentUploadInput extends FormInput implements HasFieldId, Scalable {

    private String cloudStorage;
    private FieldId urlFieldId = FieldId.EMPTY;
    private FieldId imageFieldId = FieldId.EMPTY;
    /**
     * Starts false, so actions for added elements stay hidden unless a setter turns them on.
     */
    private boolean showActionForAddedElements = false;
    private DocumentType documentType;
    private boolean useForImport;
    /**
     * Stays null until a mode is set, unlike the help URL, which starts as an empty string.
     */
    private HelpMessageMode helpMessageMode = null;
    private String helpMessageUrl = "";

    /**
     * Marked transient so serialization leaves it out. It starts as FIT_XY, which stretches the
     * image to the view's bounds.
     */
    private transient ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;

    public DocumentUploadInput() {
    }

    public DocumentUploadInput(SnappiiButton base) {
        super(base);
    }

    public void setCloudStorage(String cloudStorage) {
        this.cloudStorage = cloudStorage;
    }

    public FieldId getUrlFieldId() {
        return urlFieldId;
    }

    public void setUrlFieldId(FieldId urlFieldId) {
        this.urlFieldId = urlFieldId;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    public boolean isUseForImport() {
        return useForImport;
    }

    public void setUseForImport(boolean useForImport) {
        this.useForImport = useForImport;
    }

    public FieldId getImageFieldId() {
        return imageFieldId;
    }

    public void setImageFieldId(FieldId imageFieldId) {
        this.imageFieldId = imageFieldId;
    }

    /**
     * Returns the URL field, so setUrlFieldId also changes what this method reports.
     */
    @Override
    public FieldId getFieldId() {
        return getUrlFieldId();
    }

    public boolean isShowActionForAddedElements() {
        return showActionForAddedElements;
    }

    public void setShowActionForAddedElements(boolean showActionForAddedElements) {
        this.showActionForAddedElements = showActionForAddedElements;
    }

    public HelpMessageMode getHelpMessageMode() {
        return helpMessageMode;
    }

    public void setHelpMessageMode(HelpMessageMode helpMessageMode) {
        this.helpMessageMode = helpMessageMode;
    }

    public String getHelpMessageUrl() {
        return helpMessageUrl;
    }

    public void setHelpMessageUrl(String helpMessageUrl) {
        this.helpMessageUrl = helpMessageUrl;
    }

    @Override
    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        this.imageScaleType = scaleType;
    }

    /**
     * Kinds of document the field accepts. documentType itself stays null until it is set.
     */
    public enum DocumentType {
        INVALID, PDF, ANY
    }
}
