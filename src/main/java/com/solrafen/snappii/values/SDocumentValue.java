package com.solrafen.snappii.values;

public class SDocumentValue extends SFileValue {

    private static final long serialVersionUID = -2046164327735517861L;

    private String previewPath;

    public SDocumentValue() {
        super();
    }

    public SDocumentValue(String controlId) {
        super(controlId);
    }

    public static SDocumentValue createEmpty() {
        SDocumentValue value = new SDocumentValue();
        value.setEmpty(true);
        return value;
    }

    protected final void copyTo(SDocumentValue dst) {
        super.copyTo(dst);
        dst.previewPath = previewPath;
    }

    @Override
    public SDocumentValue clone(String controlId) {
        SDocumentValue dst = new SDocumentValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }
}
