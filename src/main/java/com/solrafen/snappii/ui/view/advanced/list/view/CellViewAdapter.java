/*
 * Declares the callbacks through which a cell list adapter reports row actions by position, plus
 * the per-item delete and edit permission checks.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;

public interface CellViewAdapter {
    interface Listener {
        void onItemClick(int position);

        void onItemCheck(int position, boolean checked);

        void onItemEdit(int position);

        void onItemDelete(int position);

        void onSButtonClicked(int position, SFormValue value, SView view);
    }

    /**
     * Asked per item, so edit and delete rights can differ between rows.
     */
    interface EditPermissions {
        boolean isAllowItemDelete(DatasourceItem dataSourceValue);
        boolean isAllowItemEdit(DatasourceItem dataSourceValue);
    }
}
