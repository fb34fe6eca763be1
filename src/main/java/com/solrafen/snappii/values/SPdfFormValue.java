/*
 * Document value that also carries a list of PDF form fields and a data source item.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SPdfFormValue extends SDocumentValue implements Serializable {

    private static final long serialVersionUID = 6697864691378701328L;

    /**
     * Starts as an empty list, but the setter can replace it with null.
     */
    private List<PdfField> pdfFormFields = new ArrayList<PdfField>();
    private DatasourceItem mDataSourceItem  = null;

    public static SPdfFormValue createEmpty() {
        SPdfFormValue value = new SPdfFormValue();
        value.setEmpty(true);
        return value;
    }

    public DatasourceItem getDataSourceItem() {
        return mDataSourceItem;
    }

    public void setDataSourceItem(DatasourceItem dataSourceItem) {
        this.mDataSourceItem = dataSourceItem;
    }

    public List<PdfField> getPdfFormFields() {
        return pdfFormFields;
    }

    public void setPdfFormFields(List<PdfField> mFieldList) {
        this.pdfFormFields = mFieldList;
    }

    @Override
    public SPdfFormValue clone(String controlId) {
        SPdfFormValue pdfValue = new SPdfFormValue();
        copyTo(pdfValue);
        pdfValue.setControlId(controlId);
        return pdfValue;
    }

    /**
     * Each field is passed through PdfField's copy constructor into a new list, so the clone's
     * list is separate from the source's, while the data source item is shared. When the source
     * list is null, the destination keeps the list it already has, which is empty for a fresh
     * instance made by clone.
     */
    protected final void copyTo(SPdfFormValue dst) {
        super.copyTo(dst);
        if (pdfFormFields != null) {
            dst.pdfFormFields = new ArrayList<PdfField>();
            for (PdfField pdfField : pdfFormFields) {
                dst.pdfFormFields.add(new PdfField(pdfField));
            }
        }
        dst.mDataSourceItem = mDataSourceItem;
    }
}
