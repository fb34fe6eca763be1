/*
 * Keeps a RecyclerView swapped with an empty view whenever its adapter is missing or holds no
 * items. One observer moves from the old adapter to the new one on setAdapter. It reruns the check
 * after every full change, insertion or removal. Setting the empty view runs the check too.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A RecyclerView that shows an empty view instead of itself while its adapter has no items.
 */
public class RecyclerViewEx extends RecyclerView {

    private View emptyView;

    /**
     * Only events that can change the item count are handled; range changes and moves keep the
     * count, so they are left out.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public RecyclerViewEx(Context context) {
        super(context);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            // The old adapter is detached first, so its later changes can no longer toggle the
            // views.
            oldAdapter.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        // With no empty view set, the list's own visibility is left alone as well.
        if (emptyView == null) {
            return;
        }
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        // INVISIBLE rather than GONE keeps the list's layout space while the empty view shows.
        setVisibility(empty ? INVISIBLE : VISIBLE);
    }
}
