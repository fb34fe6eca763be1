/*
 * Stores, reads and removes one record per pair of form id and row key through
 * SaveFormValueHelper. storeFormDataToDatabase looks the record up and either replaces its form
 * value or creates it, resetSavedData deletes it, and loadFormInputsFromDatabase copies the saved
 * input values into a given form value. Store and reset resolve a button that wraps a form to the
 * form's id, while load uses the passed control's id as it stands. Load therefore finds the draft
 * only when it is given the control whose id store resolved. Each method takes its own helper and
 * closes it in finally; SQL errors are logged and leave the form value or record as it was.
 */
package com.solrafen.snappii.ui.view.form;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.orm.SaveFormValueHelper;
import com.solrafen.snappii.database.orm.SaveFormValueRecord;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Keeps the draft of a form (the values the user entered) in the local database, per form and data source row,
 * to fill the form with when it is opened again.
 */
public class FormValueDatabaseInteractor {
    private final Context context;

    public FormValueDatabaseInteractor(Context context) {
        this.context = context;
    }

    /** Puts the saved values of the form's inputs into the form value. */
    public void loadFormInputsFromDatabase(Control control, SFormValue formValue) {
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(context);
        try {
            SaveFormValueRecord record = helper.selectOne(control.getControlId(), getRowKey(formValue));
            // No record, or a record without a form value, leaves the form value untouched.
            if (record == null || record.getFormValue() == null) {
                return;
            }
            for (SValue saved : record.getFormValue().getValues()) {
                Control savedControl = SnappiiApplication.getConfig().getControlById(saved.getControlId());
                // Only values of input controls and PDF form values are restored; saved values of
                // any other control are dropped.
                if (savedControl instanceof FormInput || saved instanceof SPdfFormValue) {
                    formValue.addControlValue(saved);
                }
            }
        } catch (SQLException e) {
            Timber.e(e, "Loading the saved values of %s failed", control.getControlId());
        } finally {
            helper.close();
        }
    }

    public void storeFormDataToDatabase(SFormValue formValue) {
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(context);
        try {
            String formId = getFormId(formValue);
            SaveFormValueRecord record = helper.selectOne(formId, getRowKey(formValue));
            // Updating the found record instead of always creating one keeps a single draft per
            // form and row.
            if (record == null) {
                record = new SaveFormValueRecord(formId, getRowKey(formValue), formValue);
            } else {
                record.setFormValue(formValue);
            }
            helper.save(record);
        } catch (SQLException e) {
            Timber.e(e, "Saving the values of %s failed", formValue.getControlId());
        } finally {
            helper.close();
        }
    }

    public void resetSavedData(SFormValue formValue) {
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(context);
        try {
            SaveFormValueRecord record = helper.selectOne(getFormId(formValue), getRowKey(formValue));
            if (record != null) {
                helper.delete(record);
            }
        } catch (SQLException e) {
            Timber.e(e, "Removing the saved values of %s failed", formValue.getControlId());
        } finally {
            helper.close();
        }
    }

    /** The form's own control: a button that wraps a form keeps its draft under the form. */
    private static String getFormId(SFormValue formValue) {
        Control control = SnappiiApplication.getConfig().getControlById(formValue.getControlId());
        if (control != null && control.isControlContainer() && control.getWrappedControl() != null) {
            return control.getWrappedControl().getControlId();
        }
        return formValue.getControlId();
    }

    /**
     * A form not opened on a row, or a row without a primary key, gets the empty key, so all such
     * drafts of one form share a single record.
     */
    private static String getRowKey(SFormValue formValue) {
        DatasourceItem item = formValue.getDatasourceItem();
        return item != null ? StringUtils.defaultString(item.getPrimaryKey()) : "";
    }
}
