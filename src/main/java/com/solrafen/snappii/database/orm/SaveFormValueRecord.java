/*
 * Maps one saved form value to a row of the FormValues table through ORMLite, tied to a form id
 * and a row key. The value is stored as a serialized blob, so SFormValue must be Serializable. The
 * id is generated on insert.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.snappii.values.SFormValue;

/**
 * A form value saved for a form (and data source row), to be restored when the form is opened again.
 */
@DatabaseTable(tableName = "FormValues")
public class SaveFormValueRecord {

    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "formId")
    private String formId;

    @DatabaseField(columnName = "dataSourceItemPrimaryKey")
    private String dataSourceItemPrimaryKey;

    @DatabaseField(columnName = "formValue", dataType = DataType.SERIALIZABLE)
    private SFormValue formValue;

    /**
     * Package-private no-argument constructor used by ORMLite to build rows it reads.
     */
    SaveFormValueRecord() {
    }

    public SaveFormValueRecord(String formId, String dataSourceItemPrimaryKey, SFormValue formValue) {
        this.formId = formId;
        this.dataSourceItemPrimaryKey = dataSourceItemPrimaryKey;
        this.formValue = formValue;
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }
}
