/*
 * Builds the contents of a map annotation popup from a list of controls, fills them from one form
 * value's datasource item, and runs the controls' formulas over the result. The constructor finds
 * the annotation layer inside the given view, lays out one SView per control into it through
 * LayoutBuilder, and sizes it. setValues pushes a value into each view, refreshes the views that
 * need it, then recalculates formulas. The formula listeners write results back into both the
 * shared form value and the views. Clicks on clickable child views go to the Listener together
 * with the current form value.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.graphics.Rect;
import android.view.View;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.chart.SChartsView;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class AnnotationView implements SButtonListener {
    private View view;

    private ExpandableAbsoluteLayout containerLayout;

    /**
     * Keyed by control id and replaced by LayoutBuilder's result in buildViews; the recalculation
     * listeners receive this same map and look views up by control id.
     */
    private Map<String, SView> views = new HashMap();
    private List<Control> annotationControls;
    private MapAnnotationDrawable annotationDrawable;

    private Listener listener;

    private SFormValue formValue;

    private ControlValueFormulasManager formulasManager;

    public AnnotationView(List<Control> annotationControls, SViewFactory viewFactory, View view,
                          MapAnnotationDrawable annotationDrawable, int annotationViewWidth, int annotationViewHeight) {
        this.annotationControls = annotationControls;
        this.view = view;
        this.annotationDrawable = annotationDrawable;

        // The given view must contain an ExpandableAbsoluteLayout with this id, since every later
        // step works on containerLayout.
        containerLayout = (ExpandableAbsoluteLayout) this.view.findViewById(R.id.map_annotation_layer);

        buildViews(viewFactory);

        setContainerLayoutParams(annotationViewWidth, annotationViewHeight);

        // The form value passed here is replaced by the real one in performCalculations before any
        // recalculation runs.
        formulasManager = new ControlValueFormulasManager(annotationControls, new SFormValue(""));
    }

    public View getView() {
        return view;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void buildViews(SViewFactory viewFactory) {
        views = LayoutBuilder.buildLayout(annotationControls, containerLayout, null, true, viewFactory);
    }

    private void setContainerLayoutParams(int width, int height) {
        containerLayout.getLayoutParams().height = height;
        containerLayout.getLayoutParams().width = width;
    }

    /**
     * Keeps formValue so later clicks can report it, and fills it as it goes: each value created
     * for a control is also added to it.
     */
    public void setValues(SFormValue formValue) {
        this.formValue = formValue;

        for (Control control : annotationControls) {
            SView view = views.get(control.getControlId());
            if (view != null) {
                DatasourceItem item = formValue.getDatasourceItem();
                SValue value = SValueFactory.createControlValue(control, item);
                // On a null value the view keeps whatever it showed before and nothing is added to
                // formValue, but the view is still wired up below.
                if (value == null) {
                    Timber.e("Datasource value for " + control.getControlId() + " is null");
                } else {
                    view.setValue(value);
                    formValue.addControlValue(value);
                }

                // Runs on every call to setValues, so the same listener is registered again each
                // time values change.
                if (view instanceof SClickable) {
                    ((SClickable) view).setSButtonClickListener(this);
                }
                if (view instanceof SAddToFavoritesButtonView) {
                    ((SAddToFavoritesButtonView) view).setDatasourceItem(item);
                }
                if (view instanceof SChartsView) {
                    ((SChartsView) view).refresh();
                }
            }
        }
        // A second pass over all built views, run only after every value is in place, so a
        // Refreshable view sees the complete set.
        Iterator<SView> iterator = views.values().iterator();
        while (iterator.hasNext()) {
            SView sView = iterator.next();
            if (sView instanceof Refreshable) {
                ((Refreshable) sView).refresh();
            }
        }

        performCalculations();
    }

    /**
     * The listeners are rebuilt on each call because each one holds its own reference to the
     * current formValue. They must be attached before recalculateAll, or its results would not
     * reach the views.
     */
    private void performCalculations() {
        formulasManager.setFormValue(formValue);
        formulasManager.setValueRecalculatedListener(new ValueRecalculatedListener(formValue, formulasManager, views));
        formulasManager.setEnableRecalculatedListener(new EnableRecalculatedListener(formValue, views));
        formulasManager.setShowRecalculatedListener(new ShowRecalculatedListener(views));

        formulasManager.setEnabled(false);
        formulasManager.recalculateAll();
        formulasManager.setEnabled(true);
    }

    /**
     * The drawable's padding is read after its orientation changes, so the content is inset by the
     * padding for the new orientation.
     */
    public void setOrientation(int orientation) {
        annotationDrawable.setOrientation(orientation);
        ViewUtils.setBackgroundDrawable(view, annotationDrawable);

        Rect annotationPadding = annotationDrawable.getPadding();
        view.setPadding(annotationPadding.left, annotationPadding.top, annotationPadding.right, annotationPadding.bottom);
    }

    /**
     * Always reports the click as handled, even with no listener set. Before the first setValues,
     * formValue is null.
     */
    @Override
    public boolean onSButtonClick(SView sender) {
        if (listener != null) {
            listener.onViewClick(sender, formValue);
        }
        return true;
    }

    interface Listener {
        void onViewClick(SView view, SFormValue annotationViewFormValue);
    }

    /**
     * Shows or hides the view for a recalculated control id; ids without a view are ignored.
     */
    private class ShowRecalculatedListener implements ControlValueFormulasManager.OnShowRecalculatedListener {
        private final Map<String, SView> annotationViews;

        public ShowRecalculatedListener(Map<String, SView> annotationViews) {
            this.annotationViews = annotationViews;
        }

        @Override
        public void showRecalculated(String controlId, boolean show) {
            SView view = annotationViews.get(controlId);
            if (view != null) {
                view.setVisible(show);
            }
        }
    }

    private class EnableRecalculatedListener implements ControlValueFormulasManager.OnEnableRecalculatedListener {
        private final SFormValue formValue;
        private final Map<String, SView> annotationViews;

        public EnableRecalculatedListener(SFormValue formValue, Map<String, SView> annotationViews) {
            this.formValue = formValue;
            this.annotationViews = annotationViews;
        }

        @Override
        public void enableRecalculated(String controlId, boolean enable) {
            SValue value = formValue.getValueByControlId(controlId);
            SView field = annotationViews.get(controlId);
            // visible is false only when a view exists and is hidden; a missing view counts as
            // visible. For example, with a hidden view and enable true, the value is disabled
            // while the view itself is enabled.
            boolean visible = !(field != null && !field.isVisible());
            if (value != null) {
                value.setEnabled(enable && visible);
            }

            if (field != null) {
                field.setViewEnabled(enable);
            }
        }
    }

    /**
     * Copies a formula result into the form value, creating an entry if the control had none. It
     * hands the updated value back to the manager and then shows it in the matching view.
     */
    private class ValueRecalculatedListener implements ControlValueFormulasManager.OnValueRecalculatedListener {
        private final SFormValue formValue;
        private final ControlValueFormulasManager formulasManager;
        private final Map<String, SView> annotationViews;

        public ValueRecalculatedListener(SFormValue formValue, ControlValueFormulasManager formulasManager, Map<String, SView> formsMap) {
            this.formValue = formValue;
            this.formulasManager = formulasManager;
            this.annotationViews = formsMap;
        }

        @Override
        public void valueRecalculated(String controlId, SValue recalculatedValue) {
            SValue currentValue = formValue.getValueByControlId(controlId);
            if (currentValue == null) {
                currentValue = SValue.createEmpty();
                currentValue.setControlId(controlId);
            }

            // Only the text is taken from the recalculated value, and the value is marked
            // non-empty even when that text is empty.
            currentValue.setTextValue(recalculatedValue.getTextValue());
            currentValue.setEmpty(false);

            formValue.addControlValue(currentValue);

            // Passed after the value is stored in formValue, so anything the manager does with it
            // sees the stored value.
            formulasManager.onValueUpdated(currentValue);

            SView field = annotationViews.get(controlId);
            if (field != null) {
                field.setValue(currentValue);
            }
        }
    }
}
