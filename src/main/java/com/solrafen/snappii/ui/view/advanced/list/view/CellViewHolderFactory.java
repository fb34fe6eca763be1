/*
 * Builds holders for data rows and for progress rows from given views.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.View;

public interface CellViewHolderFactory {
    CellViewHolder createDataHolder(ItemCellView itemCellView);

    CellViewHolder createProgressHolder(View holderView);
}
