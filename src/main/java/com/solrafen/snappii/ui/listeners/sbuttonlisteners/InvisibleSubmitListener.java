/*
 * Submits a form without showing it. A form value is built in the background from the form's
 * config, auto-fill rules, datasource values and formulas, then handed to a Submitter on the main
 * thread. execute() can ask for confirmation first, and the attached view shows a loading
 * indicator and stays disabled for the whole run. When submission finishes or fails, the
 * invalidate listener is told and the view is restored. setInvalidateListener must be called
 * before a submission can finish, because finish() dereferences that reference.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.SubmitConfirmationSettings;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.submit.Submitter;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.SViewProgressWrapper;
import com.solrafen.snappii.ui.view.form.FormDatasourceItemAutoFiller;
import com.solrafen.snappii.ui.view.form.FormFieldsAutoFiller;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InvisibleSubmitListener implements Executor {

    private UniversalForm control;
    private Context context;
    private SFormValue parentFormValue;
    private Submitter submitter;
    /**
     * Weak references let the listener and the view be collected while a submission runs. Each use
     * checks for a cleared reference.
     */
    private WeakReference<InvalidateListener> invalidateListener;
    private WeakReference<SViewProgressWrapper> view;
    /**
     * The key is passed through to the built form value and to every auto-filler and formula
     * manager.
     */
    private String key;

    public InvisibleSubmitListener(Context context,
                                   UniversalForm control,
                                   SFormValue parentFormValue,
                                   String key,
                                   SViewProgressWrapper view) {
        this.control = control;
        this.context = context;
        this.parentFormValue = parentFormValue;
        this.key = key;
        this.view = new WeakReference<>(view);
    }

    @Override
    public void execute() {
        // With popup settings, the submit runs only after the positive button is pressed; the
        // cancel button does nothing.
        if (control.getPopupSettings() != null) {
            SubmitConfirmationSettings popupSettings = control.getPopupSettings();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(popupSettings.getPopupTitle())
                    .setMessage(popupSettings.getPopupMessage())
                    .setNegativeButton(popupSettings.getPopupCancelTitle(), null)
                    .setPositiveButton(popupSettings.getPopupOKTitle(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            executeInvisibleSubmit();
                        }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            executeInvisibleSubmit();
        }
    }

    private void executeInvisibleSubmit() {
        // The indicator goes on before the background work, so the view is disabled against
        // repeated taps.
        showLoadingIndicator(true);
        Observable.create(new Observable.OnSubscribe<SFormValue>() {
            @Override
            public void call(Subscriber<? super SFormValue> subscriber) {
                // Runs on an IO thread. The subscriber check avoids emitting after an unsubscribe.
                SFormValue value = new FormValueMaker(control, parentFormValue, key).prepareFormValue();
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(value);
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SFormValue>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure while building the value only hides the indicator; nothing is
                        // submitted or reported.
                        showLoadingIndicator(false);
                    }

                    @Override
                    public void onNext(SFormValue value) {
                        // Delivered on the main thread, where the Submitter is created and
                        // started.
                        startSubmission(value);
                    }
                });
    }

    private void startSubmission(SFormValue value) {
        // Each submission gets a new Submitter built with the form's actions.
        List<FormAction> actions = SubmitUtils.getFormAction(control);
        submitter = new Submitter(context, control, value, actions);
        submitter.setSubmissionListener(new Submitter.SubmissionListener() {
            @Override
            public void onSubmissionStarted() {
            }

            @Override
            public void onSubmissionFinished() {
                // Success and error take the same path, so the caller is notified either way.
                finish();
            }

            @Override
            public void onSubmissionError(Throwable exception) {
                finish();
            }
        });
        submitter.submit();
    }

    private void finish() {
        // The listener is told before the indicator is hidden.
        if (invalidateListener.get() != null) {
            invalidateListener.get().invalidated(InvisibleSubmitListener.this);
        }
        showLoadingIndicator(false);
    }

    /**
     * Also toggles the enabled state: the view is disabled while loading and enabled again
     * afterward.
     */
    private void showLoadingIndicator(boolean show) {
        if (view.get() != null) {
            view.get().showLoadingIndicator(show);
            view.get().setEnabled(!show);
        }
    }

    public void setInvalidateListener(InvalidateListener listener) {
        this.invalidateListener = new WeakReference<>(listener);
    }

    /**
     * Builds a standalone form value off the UI thread. It acts as its own listener for formula
     * results, so recalculated values are written straight back into that value. Show, enable and
     * item-list results are ignored.
     */
    private static class FormValueMaker implements ControlValueFormulasManager.OnValueRecalculatedListener,
            ControlValueFormulasManager.OnDefaultValueRecalculatedListener,
            ControlValueFormulasManager.OnShowRecalculatedListener,
            ControlValueFormulasManager.OnEnableRecalculatedListener,
            ControlValueFormulasManager.OnItemListValueRecalculatedListener {

        private SFormValue formValue;
        private Map<String, Control> controls;
        /**
         * Filled from the form's calculated fields on each prepare.
         */
        private Map<String, CalculatedField> calculatedControls = new ConcurrentHashMap<>();

        private UniversalForm control;
        private SFormValue parentFormValue;
        private ControlValueFormulasManager formulasManager;
        private DefaultValueFormulasManager defaultValueFormulasManager;
        private String key;

        public FormValueMaker(UniversalForm control, SFormValue parentFormValue, String key) {
            this.control = control;
            this.parentFormValue = parentFormValue;
            this.key = key;
        }

        /**
         * The order matters. The datasource item and mode are set first, and auto-fill values are
         * added before any defaults, so already filled controls are skipped. Formulas run last,
         * over the complete value.
         */
        public SFormValue prepareFormValue() {
            formValue = new SFormValue(control.getControlId());

            DatasourceItem dsItem = makeDatasourceItem(parentFormValue);

            formValue.setDatasourceItem(dsItem);
            formValue.setParentValue(parentFormValue);
            formValue.setParentControlId(parentFormValue.getControlId());
            formValue.setKey(key);

            FormAction dataSourceAction = control.getDataSourceAction();
            if (dataSourceAction != null) {
                // UPDATE maps to mode 2 and ADD to mode 1. Any other type leaves the mode
                // unchanged.
                switch (dataSourceAction.getSubmissionType()) {
                    case UPDATE:
                        formValue.setMode(2);
                        break;
                    case ADD:
                        formValue.setMode(1);
                        break;
                }
            }

            // Controls from every page are keyed by id; a repeated id keeps the last one.
            controls = new HashMap<>();
            for (SnappiiPage page : control.getPages()) {
                for (Control controlInfo : page.getControls()) {
                    controls.put(controlInfo.getControlId(), controlInfo);
                }
            }

            FormFieldsAutoFiller autoFillValuesManager = new FormFieldsAutoFiller();
            autoFillValuesManager.setKey(formValue.getKey());
            List<SValue> autoFillValues = autoFillValuesManager.getAutoFillValues(control);
            formValue.addControlValues(autoFillValues);


            // The datasource auto-filler is given the mode just set, and a non-null result
            // replaces the item chosen earlier.
            FormDatasourceItemAutoFiller dsItemAutoFiller = new FormDatasourceItemAutoFiller(0);
            dsItemAutoFiller.setKey(formValue.getKey());
            DatasourceItem datasourceItem = dsItemAutoFiller.getAutoFillDatasourceItem(control, formValue.getDatasourceItem(),
                    formValue.getMode());

            if (datasourceItem != null) {
                formValue.setDatasourceItem(datasourceItem);
            }
            // Fills only controls that auto-fill left empty. With an auto-filled item, the value
            // is read from it, and a null read leaves the control without a value. Without one, a
            // fresh value is created for the control.
            for (Control controlInfo : controls.values()) {
                if (formValue.getValueByControlId(controlInfo.getControlId()) != null)
                    continue;

                if (datasourceItem != null) {
                    SValue val = DataSourceUtils.getValueFromDatasourceItem(datasourceItem, controlInfo);
                    if (val != null) {
                        val.setControlId(controlInfo.getControlId());
                        formValue.addControlValue(val);
                    }
                } else {
                    SValue val = SValueFactory.createControlValue(controlInfo, formValue.getDatasourceItem());
                    formValue.addControlValue(val);
                }
            }

            // Cleared first, so a repeated prepare on this instance keeps no stale entries.
            calculatedControls.clear();
            for (Control controlInfo : controls.values()) {
                if (controlInfo instanceof CalculatedField) {
                    calculatedControls.put(controlInfo.getControlId(), (CalculatedField) controlInfo);
                }
            }

            recalculateFormValue(autoFillValues);

            return formValue;
        }

        /**
         * Chooses the item the new form value will edit, and returns an empty item when there is
         * no parent value. If the parent's own parent control is an AdvancedControl and this
         * form's data source differs from the parent item's, an empty child item is created in the
         * form's data source. In every other case, an empty item is made whose parent is the
         * parent value's item.
         */
        private DatasourceItem makeDatasourceItem(SFormValue parentFormValue) {
            if (parentFormValue == null) return DatasourceItem.createEmpty();
            DatasourceItem dsItem = null;


            Control parentControl = SnappiiApplication.getConfig().getControlById(parentFormValue.getParentControlId());
            if (parentControl instanceof AdvancedControl) {

                // find a datasource for the control and create child item there
                FormAction dataSourceAction = control.getDataSourceAction();
                if (dataSourceAction != null) {
                    DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceAction.getDataSourceId());
                    if (dataSource != null && dataSource.getId() != parentFormValue.getDatasourceItem().getDataSourceId()) {
                        dsItem = DatasourceItem.createEmptyChild(parentFormValue.getDatasourceItem(), dataSource.getId());
                    }
                }

            }

            if (dsItem == null) {
                dsItem = DatasourceItem.createEmpty();
                dsItem.setParentItem(parentFormValue.getDatasourceItem());
            }
            return dsItem;
        }

        /**
         * Default-value formulas run first, and only for controls absent from the auto-fill list;
         * then all value formulas run. Both report through this object's callbacks.
         */
        private void recalculateFormValue(List<SValue> autoFillValues) {
            List<Control> autoFillControls = DefaultValueFormulasManager.getControlsWithoutValues(controls.values(), autoFillValues);
            defaultValueFormulasManager = new DefaultValueFormulasManager(autoFillControls, formValue);
            defaultValueFormulasManager.setKey(formValue.getKey());
            defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
            defaultValueFormulasManager.recalculateAll();
            formulasManager = new ControlValueFormulasManager(controls.values(), formValue, true, true);
            formulasManager.setKey(formValue.getKey());
            // The sixth listener slot is left null, so that callback is not received here.
            formulasManager.setListeners(this, this, this, this, this, null);
            formulasManager.recalculateAll();
        }

        @Override
        public void defaultValueRecalculated(String fieldId, SValue value) {
            // Default results are stored exactly like value results.
            valueRecalculated(fieldId, value);
        }

        @Override
        public void showRecalculated(String controlId, boolean visible) {
        }

        @Override
        public void enableRecalculated(String controlId, boolean enabled) {
        }

        @Override
        public void valueRecalculated(String controlId, SValue value) {
            // Builds a fresh value for the control from the parent of the form's datasource item,
            // copies only the result's text, marks it non-empty and adds it to the form value.
            // Nothing is stored before prepareFormValue has created the form value.
            Control control = controls.get(controlId);
            if (formValue != null) {
                SValue newValue = SValueFactory.createControlValue(control, formValue.getDatasourceItem().getParentItem());
                newValue.setTextValue(value.getTextValue());
                newValue.setEmpty(false);
                formValue.addControlValue(newValue);
            }
        }

        @Override
        public void itemListValueRecalculated(String controlID, String itemListKey, SValue recalculatedValue) {

        }
    }
}
