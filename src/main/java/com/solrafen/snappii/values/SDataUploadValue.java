package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.FileUploadInput;

import java.util.HashMap;

public class SDataUploadValue extends SImageValue {

    private static final long serialVersionUID = 3089651187094525213L;

    private FileUploadInput.DocumentType documentType;
    private FileUploadInput.AddType addType;
    private String loadedPath;
    private HashMap<String, String> fieldsMapping = new HashMap<>();

    public SDataUploadValue() {
        super();
    }

    public SDataUploadValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SDataUploadValue dst) {
        super.copyTo(dst);
        dst.documentType = documentType;
        dst.addType = addType;
        dst.loadedPath = loadedPath;
        dst.fieldsMapping = new HashMap<>(fieldsMapping);
    }

    @Override
    public SDataUploadValue clone(String controlId) {
        SDataUploadValue dst = new SDataUploadValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }

    public FileUploadInput.DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(FileUploadInput.DocumentType documentType) {
        this.documentType = documentType;
    }

    public FileUploadInput.AddType getAddType() {
        return addType;
    }

    public void setAddType(FileUploadInput.AddType addType) {
        this.addType = addType;
    }

    public String getLoadedPath() {
        return loadedPath;
    }

    public void setLoadedPath(String loadedPath) {
        this.loadedPath = loadedPath;
    }

    public HashMap<String, String> getFieldsMapping() {
        return fieldsMapping;
    }

    /**
     * Maps a data source field of the upload template to the value of the form field bound to it.
     */
    public void setFormulasFields(String fieldId, String value) {
        fieldsMapping.put(fieldId, value);
    }
}
