/*
 * Value for a calculated field that holds a DatasourceItem alongside the base value; clone copies
 * the base fields and the item, then rebinds the copy to the given control id.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.database.DatasourceItem;

public class SCalculatedFieldValue extends SValue{

    private static final long serialVersionUID = -21390873180320273L;

    private DatasourceItem datasourceItem;

    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    public SCalculatedFieldValue clone(String controlId) {
        SCalculatedFieldValue newValue = new SCalculatedFieldValue();
        copyTo(newValue);
        newValue.setControlId(controlId);
        return newValue;
    }

    protected final void copyTo(SCalculatedFieldValue newValue) {
        super.copyTo(newValue);
        // Shares the DatasourceItem reference rather than duplicating it.
        newValue.datasourceItem = this.datasourceItem;
    }
}
