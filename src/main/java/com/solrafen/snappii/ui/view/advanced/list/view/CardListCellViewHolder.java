/*
 * Binds one list row that shows card-style data: the constructor builds the row's child views from
 * a list of controls once, then setValues fills each view from the row's datasource item on every
 * bind. Values of controls tied to the datasource fields "Number" and "Brand" are rewritten before
 * display, the number masked to its last four digits and the brand turned into a drawable path for
 * a logo. Row taps and the overlay's edit and delete buttons go to the inherited listener. Edits
 * made inside a view flow back through a weakly held listener into the form value and the formula
 * manager.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import org.apache.commons.lang3.StringUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class CardListCellViewHolder extends CellViewHolder {

    private List<Control> cellControls;
    private OverlayItemView overlay;
    private SViewFactory viewFactory;
    /**
     * Maps control id to the view built for it; buildLayout replaces this map, and setValues looks
     * each control up here.
     */
    public Map<String, SView> views = new HashMap<>();
    /**
     * Form value of the row bound last; the inner listener adds changed values to it, so setValues
     * must run before any view reports a change.
     */
    public SFormValue formValue;

    public CardListCellViewHolder(SViewFactory viewFactory, List<Control> cellControlsPrototype,
                                  CellViewBackgroundProvider backgroundProvider, ControlValueFormulasManager formulasManagerPrototype,
                                  View itemView) {
        super(backgroundProvider, itemView);
        this.viewFactory = viewFactory;
        this.cellControls = cellControlsPrototype;
        // Builds a separate manager from the prototype and switches it off before storing it in
        // the inherited field, so holders do not share one instance.
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(formulasManagerPrototype);
        formulasManager.setEnabled(false);
        this.formulasManager = formulasManager;
        // The overlay must be found before setupClickListeners, which looks up the edit and delete
        // buttons inside it.
        overlay = (OverlayItemView) itemView.findViewById(R.id.overlay);
        buildLayout();
        setupClickListeners();
    }

    private void buildLayout() {
        ExpandableAbsoluteLayout layout = (ExpandableAbsoluteLayout) itemView.findViewById(R.id.cell_layout);
        // Lets the layout itself take focus before any of its children are offered it.
        layout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        // The returned map replaces the empty map from the field initializer.
        views = LayoutBuilder.buildLayout(cellControls, layout, null, true, viewFactory);
    }

    private void setupClickListeners() {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that arrive while no listener is set are ignored.
                if (listener != null) {
                    listener.onClick(CardListCellViewHolder.this);
                }
            }
        });

        View editView = overlay.findViewById(R.id.edit_button);
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEditClick(CardListCellViewHolder.this);
                }
            }
        });

        View deleteView = overlay.findViewById(R.id.delete_button);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteClick(CardListCellViewHolder.this);
                }
            }
        });
    }

    @Override
    public void setValues(SFormValue value, int position) {
        DatasourceItem dataSourceValue = value.getDatasourceItem();
        // The background is chosen by adapter position, so it can differ from row to row.
        Drawable background = backgroundProvider.getBackground(position);
        this.itemView.setBackground(background);
        this.formValue = value;

        for (Control control : cellControls) {
            SView view = views.get(control.getControlId());
            // Stays empty for controls not tied to a datasource field, which skips the rewrite
            // below.
            String fieldId = "";
            if (control instanceof HasFieldId) { //id of the field from dataSource
                fieldId = ((HasFieldId) control).getFieldId().getId();
            }
            if (view != null) {
                SValue controlValue = SValueFactory.createControlValue(control, dataSourceValue);
                // A null value is only logged; the view's value is not set, so it keeps what it
                // showed before, though it still gets a new listener below.
                if (controlValue == null) {
                    String controlId = control.getControlId();
                    String rawMessage = "Datasource value for " + controlId + " is null";
                    Timber.e(rawMessage);
                } else {
                    if (!fieldId.isEmpty()) {
                        // The rewrite runs before setValue so the view and the form value both
                        // receive the masked number or logo path.
                        replaceValue(controlValue, fieldId);
                    }
                    view.setValue(controlValue);
                    value.addControlValue(controlValue);
                }
                // Each bind attaches a new listener; it holds the holder weakly, so the listener
                // does not keep the holder reachable.
                CellViewSViewListener listener = new CellViewSViewListener(this);
                view.setSViewListener(listener);
            }
        }
    }

    private void replaceValue(SValue value, String fieldId) {
        if ((fieldId == null && fieldId.isEmpty()) || value == null) {
            return;
        }

        // Image values are checked by their path and other values by their text; a null path
        // becomes empty through defaultString, so the check below returns early.
        String content = value instanceof SImageValue ? StringUtils.defaultString(((SImageValue) value).getPath()) : value.getTextValue();
        if (content.isEmpty()) {
            return;
        }
        if (fieldId.equals("Number")) {
            //card number. Show only last 4 digits
            String newContent = prepareCardNumber(content);
            value.setTextValue(newContent);
        } else if (fieldId.equals("Brand")) {
            //card brand. Use corresponding brand logo
            String newContent = prepareCardBrand(content);
            // A "Brand" field is expected to carry an image value, whose path is replaced with the
            // logo reference.
            SImageValue imageValue = (SImageValue) value;
            imageValue.setPath(newContent);
        }
    }

    private String prepareCardNumber(String number) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("**** **** **** ");
        // For "4111111111111111" this gives "**** **** **** 1111".
        stringBuilder.append(number.substring(number.length() - 4));
        return stringBuilder.toString();
    }

    private String prepareCardBrand(String brand) {
        String logo;
        switch (brand) {
            case "American Express":
                logo = "drawable://" + R.drawable.card_american_express;
                break;
            case "Discover":
                logo = "drawable://" + R.drawable.card_discover;
                break;
            case "JCB":
                logo = "drawable://" + R.drawable.card_jcb;
                break;
            case "Diners Club":
                logo = "drawable://" + R.drawable.card_diners_club;
                break;
            case "Visa":
                logo = "drawable://" + R.drawable.card_visa;
                break;
            case "MasterCard":
                logo = "drawable://" + R.drawable.card_mastercard;
                break;
            default:
                logo = "drawable://" + R.drawable.card_unknown;
        }
        return logo;
    }

    @Override
    public void performCalculations() {

    }

    @Override
    public void setState(CellViewState state, boolean animate, CellViewAdapter.EditPermissions editPermissions) {
        // A null or NONE state hides the overlay; any other state shows it, highlighted when
        // isShowOverlay is true.
        if (state == null || state.equals(CellViewState.NONE)) {
            overlay.setVisibility(View.GONE);
        } else {
            overlay.setHighlight(state.isShowOverlay());
            overlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onSButtonClick(SView sView) {
        return false;
    }

    private static class CellViewSViewListener implements SViewListener {

        private WeakReference<CardListCellViewHolder> viewHolderWeakReference;

        public CellViewSViewListener(CardListCellViewHolder cellViewHolder) {
            this.viewHolderWeakReference = new WeakReference<>(cellViewHolder);
        }

        @Override
        public void onValueChanged(SValue value) {
            // Returns quietly once the holder has been garbage-collected.
            if (viewHolderWeakReference.get() == null) return;
            CardListCellViewHolder viewHolder = viewHolderWeakReference.get();
            // The value is recorded in the form first, then the formula manager is told of the
            // update.
            viewHolder.formValue.addControlValue(value);
            viewHolder.formulasManager.onValueUpdated(value);
        }

        @Override
        public boolean wantReceive() {
            // Always asks to receive value changes.
            return true;
        }
    }
}
