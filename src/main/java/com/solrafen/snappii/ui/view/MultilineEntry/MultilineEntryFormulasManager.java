/*
 * Recalculates the formula-driven cells of every row of a multiline entry table. The constructor
 * picks one strategy: a default one that runs default-value formulas and then control-value
 * formulas over the row's controls, or a custom one that also runs a third manager over custom
 * controls after those two. For each row the strategy disables each manager and drops its
 * listener. It then re-enables the manager, attaches a new listener bound to that row's
 * SFormValue, points the manager at the row and calls recalculateAll, so the same manager
 * instances are reused row after row. Data-source formulas are refreshed with caching turned off,
 * and the listeners write the results back into the row's SValues.
 */
package com.solrafen.snappii.ui.view.MultilineEntry;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.FormulasManagerBase;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

class MultilineEntryFormulasManager {

    /**
     * Strategy that recalculates a single row in place; callers reach it only through recalculate.
     */
    interface Implementation {
        void recalculate(SFormValue formValue);
    }

    /**
     * Chosen once in the constructor and never replaced, so a manager keeps the same strategy for
     * its whole life.
     */
    final Implementation implementation;

    /**
     * The custom strategy is used only when customControls is non-null and has at least one
     * element; for example, a null or empty list gives the default strategy over controls alone.
     */
    public MultilineEntryFormulasManager(List<Control> customControls, List<Control> controls) {
        if (customControls != null && !customControls.isEmpty()) {
            implementation = new CustomImplementation(customControls, controls);
        } else {
            implementation = new DefaultImplementation(controls);
        }
    }


    private Implementation getImplementation() {
        return implementation;
    }

    /**
     * Rows are processed one at a time in list order, and each row is fully recalculated before
     * the next because the underlying managers are shared between rows; an empty list does
     * nothing.
     */
    public void recalculateAll(List<STableInputValue.TableRow> tableRows) {
        for (STableInputValue.TableRow row : tableRows) {
            recalculate(row.getRow());
        }
    }

    public void recalculate(SFormValue formValue) {
        getImplementation().recalculate(formValue);
    }


    private static class DefaultImplementation implements Implementation {

        final DefaultValueFormulasManager defaultValueFormulasManager;
        final TableControlFormulasManager detailFormulasManager;

        public DefaultImplementation(List<Control> controls) {
            // Both managers start without a form value; setFormValue supplies the current row
            // before every recalculateAll.
            this.defaultValueFormulasManager = new DefaultValueFormulasManager(controls, null);
            this.detailFormulasManager = new TableControlFormulasManager(controls, null);

            // don't recalculate SFormValue parents
            defaultValueFormulasManager.setNotRecalculateParent(true);
            detailFormulasManager.setNotRecalculateParent(true);
        }

        @Override
        public void recalculate(SFormValue formValue) {
            // Clearing first detaches listeners that still point at the previous row. Defaults run
            // before value formulas, so the value formulas run on a row whose default columns have
            // already been written.
            clear();
            detailViewDefaultRecycled(formValue);//To set default in columns
            detailViewRecycled(formValue);//to refresh cell.
        }

        private void clear() {
            Timber.d("Clear formulas manager");

            defaultValueFormulasManager.setEnabled(false);
            defaultValueFormulasManager.setDefaultValueRecalculatedListener(null);

            detailFormulasManager.setEnabled(false);
            detailFormulasManager.setValueRecalculatedListener(null);
        }

        /**
         * The listener is attached before setFormValue and recalculateAll, so every result
         * produced for this row reaches the listener bound to it.
         */
        private void detailViewDefaultRecycled(SFormValue formValue) {
            defaultValueFormulasManager.setEnabled(true);
            final DetailControlsDefaultRecalculateListener defaultListener =
                    new DetailControlsDefaultRecalculateListener(formValue);
            defaultValueFormulasManager.setDefaultValueRecalculatedListener(defaultListener);
            defaultValueFormulasManager.setFormValue(formValue);
            defaultValueFormulasManager.recalculateAll();
        }

        private void detailViewRecycled(SFormValue formValue) {

            detailFormulasManager.setEnabled(true);
            final DetailControlsRecalculateListener listener =
                    new DetailControlsRecalculateListener(formValue, detailFormulasManager);
            detailFormulasManager.setValueRecalculatedListener(listener);
            detailFormulasManager.setFormValue(formValue);
            detailFormulasManager.recalculateAll();
        }
    }

    private static class CustomImplementation extends DefaultImplementation {

        final TableControlFormulasManager cellViewFormulasManager;

        public CustomImplementation(List<Control> customControls, List<Control> controls) {
            super(controls);
            cellViewFormulasManager = new TableControlFormulasManager(customControls, null);
            // don't recalculate SFormValue parents
            cellViewFormulasManager.setNotRecalculateParent(true);
        }

        @Override
        public void recalculate(SFormValue formValue) {
            // This calls the private clear of this class, which resets only the cell-view manager;
            // private methods are not overridden, so the default managers are reset by
            // DefaultImplementation's own clear inside super.recalculate.
            clear();
            super.recalculate(formValue);

            // The custom-control formulas run last, after defaults and detail values have been
            // written into the row.
            cellViewRecycled(formValue);
        }

        private void clear() {
            Timber.d("Clear formulas manager");
            cellViewFormulasManager.setEnabled(false);
            cellViewFormulasManager.setValueRecalculatedListener(null);
        }

        private void cellViewRecycled(SFormValue formValue) {
            cellViewFormulasManager.setEnabled(true);

            CellViewRecalculateListener cellViewListener = new CellViewRecalculateListener(formValue);
            cellViewFormulasManager.setValueRecalculatedListener(cellViewListener);
            cellViewFormulasManager.setFormValue(formValue);
            cellViewFormulasManager.recalculateAll();
        }

    }

    private static class TableControlFormulasManager extends ControlValueFormulasManager {

        public TableControlFormulasManager(Collection<Control> controls, SFormValue formValue) {
            super(controls, formValue);
        }

        @Override
        protected void calculateInDataSource(final FormulasManagerBase.Calculation calculation, final FormulasManagerBase.CalculationListener listener) {

            // Relies on setFormValue having been called; when the row has no value for the
            // control, a fresh SValue carrying only the control id is refreshed instead.
            SValue value = getFormValue().getValueByControlId(calculation.getControlId());
            if (value == null) {
                value = new SValue(calculation.getControlId());
            }

            // The refreshed value is passed to the listener together with the calculation that
            // requested it.
            DSCalculatedFieldView.RefreshTask task = new DSCalculatedFieldView.RefreshTaskSync(value, new DSCalculatedFieldView.RefreshTask.RefreshListener() {
                @Override
                public void onFinish(SValue value) {
                    listener.calculationFinished(calculation, value);
                }

                @Override
                public void onStart() {
                    // do nothing
                }
            });
            // always recalculate from the data source, bypassing the cache
            task.setAllowCache(false);
            task.refresh(null);
        }

    }

    /**
     * Unlike the detail listener, this one stores results even for controls the row has no value
     * for yet.
     */
    private static class CellViewRecalculateListener implements ControlValueFormulasManager.OnValueRecalculatedListener {
        private SFormValue formValue;

        private CellViewRecalculateListener(SFormValue formValue) {
            this.formValue = formValue;
        }

        @Override
        public void valueRecalculated(String controlId, SValue value) {
            if (formValue == null) {
                Timber.e("SFormValue is null");
                return;
            }
            SValue formValueValue = formValue.getValueByControlId(controlId);
            // When the row already holds a value, only its text is replaced, and its other fields
            // stay on the existing object; otherwise the recalculated SValue itself becomes the
            // row's value.
            if (formValueValue == null) {
                formValueValue = value;
            } else {
                formValueValue.setTextValue(value.getTextValue());
            }

            // The empty flag follows the new text: null or "" marks it empty, while " " does not.
            formValueValue.setEmpty(StringUtils.isEmpty(value.getTextValue()));
            formValue.addControlValue(formValueValue);

        }
    }

    /**
     * Updates only values the row already has; a missing control is logged and skipped, never
     * added.
     */
    private static class DetailControlsRecalculateListener implements ControlValueFormulasManager.OnValueRecalculatedListener {
        private SFormValue formValue;
        private TableControlFormulasManager formulasManager;

        public DetailControlsRecalculateListener(SFormValue formValue, TableControlFormulasManager formulasManager) {
            this.formValue = formValue;
            this.formulasManager = formulasManager;
        }

        @Override
        public void valueRecalculated(String controlId, SValue value) {
            if (formValue == null) {
                Timber.e("SFormValue is null");
                return;
            }
            SValue formValueValue = formValue.getValueByControlId(controlId);
            if (formValueValue == null) {
                Timber.e("SValue for recalculated control is null: " + controlId + " = " + value);
                return;
            } else {
                formValueValue.setTextValue(value.getTextValue());
            }
            formValueValue.setEmpty(StringUtils.isEmpty(value.getTextValue()));
            // Sends the updated cell back to the manager that produced it.
            formulasManager.onValueUpdated(formValueValue);
        }
    }

    /**
     * This listener has no null check on formValue, unlike the other two; a null row would fail on
     * the first callback.
     */
    private static class DetailControlsDefaultRecalculateListener implements ControlValueFormulasManager.OnDefaultValueRecalculatedListener {
        private SFormValue formValue;

        public DetailControlsDefaultRecalculateListener(SFormValue formValue) {
            this.formValue = formValue;
        }

        @Override
        public void defaultValueRecalculated(String controlId, SValue value) {
            SValue formValueValue = formValue.getValueByControlId(controlId);
            if (formValueValue == null) {
                return;
            } else {
                // Values the user has set are left alone. For example, isDefault() false stays
                // untouched, while null or true is marked default and overwritten with the
                // recalculated text and empty flag.
                if (formValueValue.isDefault() == null || formValueValue.isDefault()) {
                    formValueValue.setDefault(true);
                    formValueValue.setTextValue(value.getTextValue());
                    formValueValue.setEmpty(StringUtils.isEmpty(value.getTextValue()));

                }
            }
        }
    }
}
