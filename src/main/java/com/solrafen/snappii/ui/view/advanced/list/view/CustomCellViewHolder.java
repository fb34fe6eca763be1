/*
 * Binds one datasource item to a list cell whose content is a layout of form controls, and keeps
 * those controls wired to formula managers. The constructor finds the overlay, its checkbox and
 * the cell layout, then builds the control views plus private, disabled copies of both formula
 * managers. setValues fills each view from the item and records every value in the bound form
 * value. performCalculations, called afterwards, turns formulas on and sends their results back
 * into the views and that form value. setState draws the selection, edit and delete overlay, and
 * clicks leave through the listener.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SDataUploadInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class CustomCellViewHolder extends CellViewHolder {
    private OverlayItemView overlay;
    private CheckBox overlayCheckbox;
    private ExpandableAbsoluteLayout cellLayout;
    private SViewFactory viewFactory;
    private List<Control> cellControls;
    /**
     * Keyed by control id; build replaces this empty map with the map from the layout builder, and
     * every formula listener looks views up here.
     */
    public Map<String, SView> views = new HashMap<>();
    /**
     * Form value of the currently bound item, set by setValues and read by the formula listeners
     * and onSButtonClick.
     */
    public SFormValue formValue;
    public DefaultValueFormulasManager defaultValueFormulasManager;
    /**
     * Item from the last setValues call; setState and onSButtonClick read it, so setValues has to
     * run before them.
     */
    private DatasourceItem item;
    private CellViewState state;

    public CustomCellViewHolder(SViewFactory viewFactory, List<Control> cellControls,
                                CellViewBackgroundProvider backgroundProvider,
                                ControlValueFormulasManager formulasManager, DefaultValueFormulasManager defaultValueFormulasManager,
                                View itemView) {
        super(backgroundProvider, itemView);
        this.viewFactory = viewFactory;
        this.cellControls = cellControls;
        // Must run before build, because build attaches click listeners to the overlay and its
        // checkbox.
        findViews();
        build(formulasManager, defaultValueFormulasManager);
    }

    private void findViews() {
        overlay = (OverlayItemView) itemView.findViewById(R.id.overlay);
        overlayCheckbox = (CheckBox) overlay.findViewById(R.id.checkbox);
        cellLayout = (ExpandableAbsoluteLayout) itemView.findViewById(R.id.cell_layout);
    }

    protected void build(ControlValueFormulasManager formulasManager, DefaultValueFormulasManager defaultValueFormulasManager) {
        cellLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        views = LayoutBuilder.buildLayout(cellControls, cellLayout, null, true, viewFactory);

        // it is important to copy formulas managers
        // so we have local ones and don't calculate anything until asked
        formulasManager = new ControlValueFormulasManager(formulasManager);
        formulasManager.setEnabled(false);
        defaultValueFormulasManager = new DefaultValueFormulasManager(defaultValueFormulasManager);
        defaultValueFormulasManager.setEnabled(false);

        // The parameters are shadowed, so these fields get the disabled copies, never the managers
        // passed in.
        this.formulasManager = formulasManager;
        this.defaultValueFormulasManager = defaultValueFormulasManager;

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onClick(CustomCellViewHolder.this);
            }
        });
        overlayCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onCheckChanged(CustomCellViewHolder.this, overlayCheckbox.isChecked());
            }
        });
        // A tap anywhere on the overlay clicks the checkbox, which toggles it and runs the
        // listener above with the new checked state.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                overlayCheckbox.performClick();
            }
        });
    }

    @Override
    public void setValues(SFormValue value, int position) {
        item = value.getDatasourceItem();

        // set cell background color
        Drawable background = backgroundProvider.getBackground(position);
        ViewUtils.setBackgroundDrawable(itemView, background);

        formValue = value;
        // Formulas stay off while the cell is filled, and the earlier flag is put back afterwards,
        // so binding alone never turns on a manager that was off.
        boolean enable = formulasManager.isEnabled();
        formulasManager.setEnabled(false);
        for (Control formControl : cellControls) {
            SView v = views.get(formControl.getControlId());
            // Controls with no view in this cell are skipped: no value, tag or listener.
            if (v != null) {
                SValue sValue = SValueFactory.createControlValue(formControl, item);
                // On null the view is not updated and nothing is added to the form value; the
                // problem is only logged.
                if (sValue != null) {
                    v.setValue(sValue);
                    formValue.addControlValue(sValue);
                } else {
                    Timber.e("Datasource value for " + formControl.getControlId() + " is null");
                }

                if (v instanceof SClickable) {
                    SClickable sClickable = (SClickable) v;
                    // Button presses in this view come back to onSButtonClick on this holder.
                    sClickable.setSButtonClickListener(this);
                }

                if (v instanceof SAddToFavoritesButtonView) {
                    ((SAddToFavoritesButtonView) v).setDatasourceItem(item);
                }
                ((View) v).setTag(-1, position);
                // A new listener is attached on every bind; it holds the holder only weakly.
                v.setSViewListener(new CellViewSViewListener(this));
            }
        }
        formulasManager.setEnabled(enable);
        // Once the values are in and the flag is restored, each Refreshable view reloads, with
        // server-filtered controls first receiving current values in their filters.
        for (SView sView : views.values()) {
            if (sView instanceof Refreshable) {
                refreshRefreshableView(sView.getControlId(), ((Refreshable) sView));
            }
        }
    }

    @Override
    public void performCalculations() {
        // Relies on setValues having set formValue, so this runs after binding.
        formulasManager.setFormValue(formValue);
        formulasManager.setEnabled(true);
        ControlValueFormulasManager.OnValueRecalculatedListener valueRecalculatedListener = new ControlValueFormulasManager.OnValueRecalculatedListener() {

            @Override
            public void valueRecalculated(String controlId, SValue value) {
                SView view = views.get(controlId);
                // Refreshable views reload their own data instead of receiving the computed value.
                if (view instanceof Refreshable) {
                    refreshRefreshableView(controlId, (Refreshable)view);
                } else {
                    // An existing value is reused when present, so other fields of it survive;
                    // only the text is replaced and it is marked non-empty.
                    SValue sValue = formValue.getValueByControlId(controlId);
                    if (sValue == null)
                        sValue = new SValue(controlId);
                    sValue.setTextValue(value.getTextValue());
                    sValue.setEmpty(false);
                    if (view != null)
                        view.setValue(sValue);
                    formValue.addControlValue(sValue);
                    // Reporting the stored value back lets formulas that depend on this control
                    // recalculate in turn.
                    formulasManager.onValueUpdated(sValue);
                }
            }
        };
        formulasManager.setValueRecalculatedListener(valueRecalculatedListener);

        ControlValueFormulasManager.OnEnableRecalculatedListener enableRecalculatedListener = new ControlValueFormulasManager.OnEnableRecalculatedListener() {
            @Override
            public void enableRecalculated(String controlId, boolean enable) {
                SView view = views.get(controlId);
                if (view != null) {
                    view.setViewEnabled(enable);
                }
            }
        };
        formulasManager.setEnableRecalculatedListener(enableRecalculatedListener);

        ControlValueFormulasManager.OnShowRecalculatedListener showRecalculatedListener = new ControlValueFormulasManager.OnShowRecalculatedListener() {
            @Override
            public void showRecalculated(String controlId, boolean show) {
                SView view = views.get(controlId);
                if (view != null) {
                    view.setVisible(show);
                }
            }
        };
        formulasManager.setShowRecalculatedListener(showRecalculatedListener);

        ControlValueFormulasManager.OnItemListValueRecalculatedListener itemListValueRecalculatedListener = new ControlValueFormulasManager.OnItemListValueRecalculatedListener() {
            @Override
            public void itemListValueRecalculated(String controlId, String formulaField, SValue value) {
                SView view = views.get(controlId);
                // Only data upload views take item-list results; the formula field is mapped to
                // its full field id through the control from the app config, which is cast to
                // FileUploadInput.
                if (view instanceof SDataUploadInputView) {
                    final SDataUploadInputView dataUploadInputView = (SDataUploadInputView) view;

                    FileUploadInput fileUploadInput = (FileUploadInput) SnappiiApplication.getConfig().getControlById(controlId);
                    String fullKey = fileUploadInput.getFieldIdByFormulaField(formulaField);

                    dataUploadInputView.getValue().setFormulasFields(fullKey, value.getTextValue());
                }
            }
        };
        formulasManager.setItemListValueRecalculatedListener(itemListValueRecalculatedListener);

        defaultValueFormulasManager.setFormValue(formValue);
        defaultValueFormulasManager.setEnabled(true);
        ControlValueFormulasManager.OnDefaultValueRecalculatedListener defaultValueRecalculatedListener = new ControlValueFormulasManager.OnDefaultValueRecalculatedListener() {
            @Override
            public void defaultValueRecalculated(String controlId, SValue value) {
                // Unlike valueRecalculated, a new SValue replaces any existing one, and it is not
                // marked non-empty.
                SValue sValue = new SValue(controlId);
                sValue.setTextValue(value.getTextValue());
                SView view = views.get(controlId);
                if (view != null) {
                    view.setValue(sValue);
                }
                formValue.addControlValue(sValue);
                formulasManager.onValueUpdated(sValue);
                if (view instanceof Refreshable) {
                    ((Refreshable) view).refresh();
                }
            }
        };
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(defaultValueRecalculatedListener);
        // Default values are computed first, so their results are already in formValue and
        // reported to formulasManager before its own pass.
        defaultValueFormulasManager.recalculateAll();

        // The full recalculation runs with the manager switched off, and the flag from before the
        // call is put back afterwards.
        boolean formulasManagerEnabled = formulasManager.isEnabled();
        formulasManager.setEnabled(false);
        formulasManager.recalculateAll();
        formulasManager.setEnabled(formulasManagerEnabled);
    }

    private void refreshRefreshableView(String controlId, Refreshable refreshable) {
        Control control = SnappiiApplication.getConfig().getControlById(controlId);
        // For server-filtered controls the bound form value is set and its values are substituted
        // into the filter before the refresh.
        if (control instanceof ServerFilteredControl) {
            formulasManager.setFormValue(formValue);
            formulasManager.assignReplaceValuesToFilter((ServerFilteredControl) control);

            if (refreshable instanceof DSCalculatedFieldView) {
                ((DSCalculatedFieldView) refreshable).refresh(formulasManager.getKey());
            } else {
                refreshable.refresh();
            }
        } else {
            refreshable.refresh();
        }
    }


    @Override
    public void setState(CellViewState viewState, boolean checked, CellViewAdapter.EditPermissions editPermissions) {
        state = viewState;
        // Both null and NONE hide the whole overlay; the stored state is still replaced.
        if (viewState == null || viewState.equals(CellViewState.NONE)) {
            overlay.setVisibility(View.GONE);
        } else {
            // This is the same checkbox held in overlayCheckbox.
            CheckBox checkBox = (CheckBox)overlay.findViewById(R.id.checkbox);
            if (viewState.isShowSelectionControl()) {
                checkBox.setChecked(checked);
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }

            overlay.setHighlight(viewState.isShowOverlay());

            View editButton = overlay.findViewById(R.id.edit_button);
            // Both the item permission and the state flag are required; for example,
            // EDIT_AND_DELETE on an item that may not be deleted shows only the edit button.
            if (editPermissions.isAllowItemEdit(item) && viewState.isShowEditControl()) {
                // The click listener is set again on every call and reads the listener field only
                // when clicked.
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null)
                            listener.onEditClick(CustomCellViewHolder.this);
                    }
                });
                editButton.setVisibility(View.VISIBLE);
            } else {
                editButton.setVisibility(View.GONE);
            }

            View deleteButton = overlay.findViewById(R.id.delete_button);
            if (editPermissions.isAllowItemDelete(item) && viewState.isShowDeleteControl()) {
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null)
                            listener.onDeleteClick(CustomCellViewHolder.this);
                    }
                });
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
            overlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onSButtonClick(SView control) {
        try {
            // Any exception from attaching the item is logged and swallowed, so the click still
            // reaches the listener; the method returns true in every case.
            formValue.setDatasourceItem(item);
        } catch (Exception e) {
            Timber.e(e.toString());
        }
        if (listener != null)
            listener.onSButtonClicked(this, formValue, control);
        return true;
    }

    /**
     * Keeps only a weak reference to the holder, so a view holding this listener does not keep the
     * holder alive; after the holder is collected, changes are ignored.
     */
    private static class CellViewSViewListener implements SViewListener {
        private WeakReference<CustomCellViewHolder> viewHolderWeakReference;

        public CellViewSViewListener(CustomCellViewHolder viewHolder) {
            viewHolderWeakReference = new WeakReference<>(viewHolder);
        }

        @Override
        public void onValueChanged(SValue value) {
            if (viewHolderWeakReference.get() == null) {
                return;
            }

            CustomCellViewHolder viewHolder = viewHolderWeakReference.get();
            // The changed value is stored first, then reported, so formulas that run next read it
            // from the form value.
            viewHolder.formValue.addControlValue(value);
            viewHolder.formulasManager.onValueUpdated(value);
        }

        @Override
        public boolean wantReceive() {
            return true;
        }
    }
}
