/*
 * Adapts a checkable provider of datasource items to a RecyclerView, with one cell per item and an
 * optional progress row after them while loading is set. View type 1 is an item cell and type 2 is
 * the progress row; getItemViewType picks the type by comparing a position with the provider's
 * count, and getItemCount adds one row when loading. Item holders pass clicks, deletes, edits,
 * check changes and button presses to the registered listener along with the holder's current
 * adapter position. Binding builds a form value keyed by position, then applies state, check flag
 * and permissions before running calculations. Recycling clears the holder's formula listeners.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.advanced.list.presenter.CheckableDataProvider;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

public class CellViewAdapterImpl extends RecyclerView.Adapter<CellViewHolder> implements CellViewAdapter {
    private final CellViewHolderFactory viewHolderFactory;
    private CellViewAdapter.Listener listener;
    private final CheckableDataProvider<DatasourceItem> dataProvider;
    private final LayoutInflater inflater;
    private CellViewAdapter.EditPermissions editPermissions;
    private CellViewState cellViewState = CellViewState.NONE;
    private InvalidateListener invalidateListener;
    private boolean loading = false;

    /**
     * Time of the last accepted item click. Utils.canPreformSecondClick compares against it to
     * drop repeat clicks; it starts at zero.
     */
    private long mLastClickTime = 0;

    public CellViewAdapterImpl(Context context, CellViewHolderFactory typedViewHolderFactory, CheckableDataProvider<DatasourceItem> dataProvider) {
        viewHolderFactory = typedViewHolderFactory;
        this.dataProvider = dataProvider;
        inflater = LayoutInflater.from(context);
    }

    private DatasourceItem getItem(int position) {
        return dataProvider.getItem(position);
    }

    @Override
    public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only positions at or past the provider's count get type 2, so every other type inflates
        // an item cell.
        if (2 == viewType) {
            View view = inflater.inflate(R.layout.advanced_list_progress_view, parent, false);
            return viewHolderFactory.createProgressHolder(view);
        } else {
            ItemCellView view = (ItemCellView) inflater.inflate(R.layout.advanced_list_cell_view, parent, false);
            final CellViewHolder viewHolder = viewHolderFactory.createDataHolder(view);
            // Each callback reads the holder's adapter position when the event fires, not when the
            // holder is created, because a holder is reused for different positions.
            viewHolder.setListener(new CellViewHolder.CellViewListener() {
                @Override
                public void onClick(CellViewHolder holder) {
                    // Only item clicks are throttled here, and the timestamp moves only when a
                    // click is let through.
                    if (!Utils.canPreformSecondClick(mLastClickTime)) {
                        return;
                    } else {
                        mLastClickTime = System.currentTimeMillis();
                    }

                    int position = viewHolder.getAdapterPosition();
                    // Events are dropped when the holder has no adapter position or no listener
                    // has been set.
                    if (position != RecyclerView.NO_POSITION && CellViewAdapterImpl.this.listener != null) {
                        CellViewAdapterImpl.this.listener.onItemClick(position);
                    }
                }

                @Override
                public void onDeleteClick(CellViewHolder holder) {
                    int position = viewHolder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && CellViewAdapterImpl.this.listener != null) {
                        CellViewAdapterImpl.this.listener.onItemDelete(position);
                    }
                }

                @Override
                public void onEditClick(CellViewHolder holder) {
                    if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION && CellViewAdapterImpl.this.listener != null) {
                        CellViewAdapterImpl.this.listener.onItemEdit(viewHolder.getAdapterPosition());
                    }
                }

                @Override
                public void onCheckChanged(CellViewHolder holder, boolean checked) {
                    if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION && CellViewAdapterImpl.this.listener != null) {
                        CellViewAdapterImpl.this.listener.onItemCheck(viewHolder.getAdapterPosition(), checked);
                    }
                }

                @Override
                public void onSButtonClicked(CellViewHolder holder, SFormValue formValue, SView sView) {
                    if (CellViewAdapterImpl.this.listener != null) {
                        CellViewAdapterImpl.this.listener.onSButtonClicked(viewHolder.getAdapterPosition(), formValue, sView);
                    }
                }
            });
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(CellViewHolder holder, int position) {
        // The progress row gets null values and its position, and skips all item binding below.
        if (getItemViewType(position) != 1) {
            holder.setValues(null, position);
            return;
        }

        DatasourceItem item = getItem(position);
        // The form value and the formula manager are both keyed by the position as text, so
        // position 3 uses key "3".
        SFormValue formValue = new SFormValue(String.valueOf(position));

        formValue.setDatasourceItem(item);
        holder.formulasManager.setKey(Integer.toString(position));
        holder.setValues(formValue, position);
        holder.itemView.requestLayout();
        // The check flag is read from the provider on every bind, so a recycled holder shows the
        // state of the item it is now bound to.
        holder.setState(cellViewState, dataProvider.isItemChecked(position), editPermissions);
        holder.performCalculations();
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 items and loading set, the count is 11, and position 10 is the progress row.
        return position >= dataProvider.getCount() ? 2 : 1;
    }

    @Override
    public int getItemCount() {
        return dataProvider.getCount() + (loading ? 1 : 0);
    }

    /**
     * Clearing the formula listeners stops a recycled holder from reacting to its previous item
     * before it is bound again.
     */
    @Override
    public void onViewRecycled(CellViewHolder holder) {
        // remove any registered listeners
        if (holder.formulasManager != null)
            holder.formulasManager.setListeners(null, null, null, null, null, null);

        if (holder instanceof CustomCellViewHolder) {
            CustomCellViewHolder customHolder = (CustomCellViewHolder) holder;
            if (customHolder.defaultValueFormulasManager != null)
                customHolder.defaultValueFormulasManager.setListeners(null, null, null, null, null, null);
        }
    }

    /**
     * The listener may stay null, because every callback checks for it before forwarding.
     */
    public void setListener(CellViewAdapter.Listener listener) {
        this.listener = listener;
    }

    public void setEditPermissions(CellViewAdapter.EditPermissions editPermissions) {
        this.editPermissions = editPermissions;
    }

    public void setCellViewState(CellViewState cellViewState) {
        this.cellViewState = cellViewState;
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    /**
     * The loading flag is set first so that getItemCount already counts the new row; with 10
     * items, the insertion is reported at index 10. The guard keeps a second progress row from
     * being added.
     */
    public void showProgressView() {
        if (!loading) {
            loading = true;
            notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * The loading flag is cleared first, so getItemCount returns the provider count, which is the
     * index the row had; with 10 items, the removal is reported at 10.
     */
    public void removeProgressView() {
        if (loading) {
            loading = false;
            notifyItemRemoved(getItemCount());
        }
    }

}
