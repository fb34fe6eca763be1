/*
 * Submits a form task while the device is offline, splitting it in two when it carries a data
 * source action that is neither in command mode nor bound to a web service data source, and the
 * form value holds no PDF form value. In that case a copy of the record keeps the data source and
 * command-mode actions and is submitted first. The original, stripped of every data source action,
 * follows only if other actions exist, and the two result lists are joined. Otherwise the whole
 * record goes through a single submit without pending queries.
 */
package com.solrafen.snappii.submit;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class OfflineSubmitterImpl extends SubmitterImpl {

    OfflineSubmitterImpl(Context context, UniversalForm universalForm, SFormValue controlValue) {
        super(context, universalForm, controlValue);
    }

    @Override
    boolean needReportHandling() {
        return false;
    }

    @Override
    public List<ActionResult> startSubmit(FormSubmitTaskRecord record) {
        Actions actionsFromForm = record.getActions();
        boolean hasPdfForm = hasPdfFormValue(record.getFormValue());
        boolean hasOfflineDataSourceAction = false;
        boolean hasOtherActions = false;

        // Only the first qualifying data source action sets the flag and is skipped. Every other
        // action marks hasOtherActions, including data source actions that fail the test and any
        // data source action met after the flag is set. A data source id with no configured data
        // source (null lookup) still qualifies unless command mode is on.
        for (FormAction formAction : actionsFromForm.getList()) {
            if (!hasOfflineDataSourceAction && formAction.isDataSourceAction()) {
                DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(formAction.getDataSourceId());
                // a data source action counts here unless it uses command mode or a web service data source
                hasOfflineDataSourceAction = !formAction.isUseCommandMode() && (dataSource == null || !DataSource.Type.WEB_SERVICE.equals(dataSource.getType()));
                if (hasOfflineDataSourceAction) {
                    continue;
                }
            }
            hasOtherActions = true;
        }

        List<ActionResult> results = new ArrayList<>();
        // Example: one qualifying data source action plus one other action gives two submits, both
        // with pending queries allowed. A PDF form value disables the split. An empty action list
        // with no PDF value returns the empty list without submitting anything.
        if (hasOfflineDataSourceAction && !hasPdfForm) {
            // data source actions are submitted from a copy of the record, the other actions from the original
            FormSubmitTaskRecord dataSourceRecord = new FormSubmitTaskRecord(record);
            // The copy is pruned before the original loses its data source actions.
            clearActionsExceptDatasource(dataSourceRecord);
            removeDatasourceAction(record);
            results = runSubmit(dataSourceRecord);
            if (hasOtherActions) {
                // The remaining actions are submitted only after the data source run has returned;
                // a null list from this run is ignored rather than merged.
                List<ActionResult> otherResults = runSubmit(record, true);
                if (otherResults != null) {
                    results.addAll(otherResults);
                }
            }
        } else if (hasOtherActions || hasPdfForm) {
            // Here pending queries are not allowed; this path covers PDF forms and records without
            // a qualifying data source action.
            results = runSubmit(record, false);
        }

        return results;
    }

    @Override
    boolean isShowOfflineModeMessages() {
        // Offline messages follow the form's own show-messages setting, so Submitter shows the
        // offline notice only when that is on.
        return getControl().isShowMessages();
    }

    /**
     * Scans every value without stopping early and returns true if any of them is an
     * SPdfFormValue.
     */
    private boolean hasPdfFormValue(SFormValue sFormValue) {
        boolean pdfAsset = false;
        List<SValue> values = sFormValue.getValues();

        for (SValue sValue : values) {
            if (sValue instanceof SPdfFormValue) {
                pdfAsset = true;
            }
        }

        return pdfAsset;
    }

    /**
     * Removes an action only when it is neither a data source action nor in command mode, so
     * command-mode actions stay in the data source copy.
     */
    private void clearActionsExceptDatasource(FormSubmitTaskRecord record) {
        Iterator<FormAction> iterator = record.getActions().getList().iterator();
        while (iterator.hasNext()) {
            FormAction formAction = iterator.next();
            if (!formAction.isDataSourceAction() && !formAction.isUseCommandMode()) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes every data source action, whether in command mode or not, leaving the rest for the
     * second submit.
     */
    private void removeDatasourceAction(FormSubmitTaskRecord record) {
        Iterator<FormAction> iterator = record.getActions().getList().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isDataSourceAction()) {
                iterator.remove();
            }
        }
    }
}
