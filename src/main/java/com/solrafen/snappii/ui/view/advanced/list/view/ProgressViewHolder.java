/*
 * Holder for the loading row at the end of the list. It keeps only the background provider and its
 * view. It ignores values, calculations, state changes and button clicks.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.View;

import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;

/**
 * The last row of a list while its next page loads.
 */
class ProgressViewHolder extends CellViewHolder {

    ProgressViewHolder(CellViewBackgroundProvider backgroundProvider, View itemView) {
        super(backgroundProvider, itemView);
    }

    @Override
    public void setValues(SFormValue values, int position) {
    }

    @Override
    public void performCalculations() {
    }

    @Override
    public void setState(CellViewState viewState, boolean checked, CellViewAdapter.EditPermissions editPermissions) {
    }

    @Override
    public boolean onSButtonClick(SView sView) {
        // Returning false reports every button click as not handled.
        return false;
    }
}
