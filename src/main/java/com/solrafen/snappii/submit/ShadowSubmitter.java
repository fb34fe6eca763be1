/*
 * Submits a UniversalForm in the background, with no screen shown, by building its value set in
 * code and then sending it like a normal submission. submit() collects every control from the
 * form's pages and creates a form value whose mode comes from the form's data source action. It
 * fills control values from the field auto-filler, then from an auto-filled datasource item or the
 * value factory. It then runs default-value formulas and control-value formulas, and recalculated
 * values return through the listener callbacks into the shared formValue. When the formulas
 * finish, execute() compiles the submit task and hands it on, so submit() must run before the
 * callbacks or execute() are used.
 */
package com.solrafen.snappii.submit;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.FormulasManagerBase;
import com.solrafen.snappii.ui.view.form.FormDatasourceItemAutoFiller;
import com.solrafen.snappii.ui.view.form.FormFieldsAutoFiller;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import timber.log.Timber;

public class ShadowSubmitter implements ControlValueFormulasManager.OnDefaultValueRecalculatedListener, ControlValueFormulasManager.OnValueRecalculatedListener {

    /**
     * The form being submitted; the other fields stay unset until submit() runs.
     */
    private final UniversalForm control;
    private Map<String, Control> controls;
    private ControlValueFormulasManager formulasManager;
    private SFormValue formValue;

    public ShadowSubmitter(UniversalForm control) {
        this.control = control;
    }

    public void submit() {
        // Keys are control ids, so a control on a later page replaces an earlier one with the same
        // id.
        controls = getAllControls(control);

        formValue = getFormValue(control);
        // Field auto-fill values go in first, so the loop below skips the controls they cover.
        List<SValue> autoFillValues = new FormFieldsAutoFiller().getAutoFillValues(control);
        formValue.addControlValues(autoFillValues);
        DatasourceItem datasourceItem = formValue.getDatasourceItem();
        FormDatasourceItemAutoFiller autoFiller = new FormDatasourceItemAutoFiller(0);
        // The key is set before the lookup so the auto-filler can use it to find its item.
        autoFiller.setKey(formValue.getKey());
        DatasourceItem autoFillDatasourceItem = autoFiller.getAutoFillDatasourceItem(control, datasourceItem, formValue.getMode());

        // Only controls still without a value are filled here. With an auto-filled item, a control
        // whose value is absent from that item stays empty. Without one, the factory builds the
        // value from the form's own datasource item. The loop variable hides the field of the same
        // name.
        for (Control control : controls.values()) {
            if (formValue.getValueByControlId(control.getControlId()) == null) {
                if (autoFillDatasourceItem != null) {
                    SValue value = DataSourceUtils.getValueFromDatasourceItem(autoFillDatasourceItem, control);
                    if (value != null) {
                        value.setControlId(control.getControlId());
                        formValue.addControlValue(value);
                    }
                } else {
                    SValue value = SValueFactory.createControlValue(control, formValue.getDatasourceItem());
                    formValue.addControlValue(value);
                }
            }
        }

        // Only controls that got no field auto-fill value are given to the default-value formulas.
        List<Control> controlsWithoutValues = DefaultValueFormulasManager.getControlsWithoutValues(controls.values(), autoFillValues);

        DefaultValueFormulasManager defaultFormulasManager = new DefaultValueFormulasManager(controlsWithoutValues, formValue);
        defaultFormulasManager.setDefaultValueRecalculatedListener(this);

        // Stored in a field before recalculation because valueRecalculated also writes into this
        // manager's form value.
        formulasManager = new ControlValueFormulasManager(controls.values(), formValue);
        formulasManager.setValueRecalculatedListener(this);
        formulasManager.setDefaultValueRecalculatedListener(this);

        // Defaults are computed first, so the value formulas read them.
        defaultFormulasManager.recalculateAll();
        // Submission runs only from this completion callback, so execute() waits for the formulas
        // to finish.
        formulasManager.recalculateAll(new FormulasManagerBase.CalculationListener() {
            @Override
            public void calculationFinished(FormulasManagerBase.Calculation calculation, SValue formValue) {
                execute();
            }
        });

    }

    private Map<String, Control> getAllControls(UniversalForm control) {
        Map<String, Control> controls = new HashMap<>();
        List<SnappiiPage> pages = control.getPages();
        // With null or empty pages the map stays empty and nothing is filled.
        if (pages != null && !pages.isEmpty()) {
            for (SnappiiPage page : pages) {
                for (Control childControl : page.getControls()) {
                    controls.put(childControl.getControlId(), childControl);
                }
            }
        }
        return controls;
    }

    private SFormValue getFormValue(UniversalForm control) {
        DatasourceItem datasourceItem = makeDatasourceItem();
        SFormValue value = new SFormValue(control.getControlId());
        value.setDatasourceItem(datasourceItem);
        FormAction dataSourceAction = control.getDataSourceAction();
        if (dataSourceAction != null) {
            // UPDATE sets mode 2 and ADD sets mode 1. Any other submission type, or a missing
            // action, leaves the mode SFormValue starts with.
            switch (dataSourceAction.getSubmissionType()) {
                case UPDATE:
                    value.setMode(2);
                    break;
                case ADD:
                    value.setMode(1);
                    break;
                default:
                    break;
            }
        }
        return value;
    }

    private DatasourceItem makeDatasourceItem() {
        return DatasourceItem.createEmpty();
    }

    @Override
    public void valueRecalculated(String controlId, SValue value) {
        // The value is rebuilt from the parent of the form's datasource item. Only the text is
        // copied, and it is marked non-empty so it counts as set. It goes into both this form
        // value and the manager's, which keeps them in step.
        Control valueControl = controls.get(controlId);
        if (formValue != null) {
            SValue controlValue = SValueFactory.createControlValue(valueControl, formValue.getDatasourceItem().getParentItem());
            controlValue.setTextValue(value.getTextValue());
            controlValue.setEmpty(false);
            formValue.addControlValue(controlValue);
            formulasManager.getFormValue().addControlValue(controlValue);
        }
    }

    @Override
    public void defaultValueRecalculated(String controlId, SValue value) {
        // Default results are stored exactly like recalculated values.
        valueRecalculated(controlId, value);
    }

    public void execute() {
        List<FormAction> dataSourceActions = SubmitUtils.getFormAction(control);
        FormSubmitTaskRecord record = SubmitUtils.compileSubmitTask(control, formValue, dataSourceActions, FormSubmitTaskRecord.UserChosenReportType.DEFAULT);
        // In mode 2 (update) with no datasource item, the data source actions are stripped and the
        // other actions are kept. Removing through the iterator lets the list change while it is
        // being walked.
        if (formValue.getMode() == 2 && formValue.getDatasourceItem() == null) {
            Actions actions = record.getActions();
            ListIterator<FormAction> iterator = actions.getList().listIterator();
            while (iterator.hasNext()) {
                FormAction formAction = iterator.next();
                if (formAction.isDataSourceAction()) {
                    iterator.remove();
                    Timber.i("Refuse to submit to dataSource. Have not proper dataSource item with EDIT mode.");
                }
            }
        }
        // The record, possibly with actions removed, goes to the background form submit.
        new ShadowFormSubmit(control).submit(record);
    }

}
