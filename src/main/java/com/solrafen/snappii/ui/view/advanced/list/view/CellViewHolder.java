/*
 * Abstract RecyclerView holder for one list cell that binds a form value and reports clicks.
 * Subclasses fill the cell from an SFormValue in setValues, run formulas later in
 * performCalculations, and show overlay controls in setState. User actions go out through the
 * CellViewListener set with setListener, and the background provider picks a drawable for each
 * position.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;

public abstract class CellViewHolder extends RecyclerView.ViewHolder implements SButtonListener {
    /**
     * May be null until setListener is called, so callers check it before forwarding events.
     */
    protected CellViewListener listener;
    public ControlValueFormulasManager formulasManager;
    protected CellViewBackgroundProvider backgroundProvider;

    public CellViewHolder(CellViewBackgroundProvider backgroundProvider, View itemView) {
        super(itemView);
        this.backgroundProvider = backgroundProvider;
    }

    public void setListener(CellViewListener listener) {
        this.listener = listener;
    }

    public abstract void setValues(SFormValue values, int position);
    public abstract void performCalculations();
    public abstract void setState(CellViewState viewState, boolean checked, CellViewAdapter.EditPermissions editPermissions);

    interface CellViewListener {

        void onClick(CellViewHolder viewHolder);

        void onDeleteClick(CellViewHolder viewHolder);

        void onEditClick(CellViewHolder viewHolder);

        void onCheckChanged(CellViewHolder viewHolder, boolean checked);
        void onSButtonClicked(CellViewHolder viewHolder, SFormValue formValue, SView view);
    }
}
