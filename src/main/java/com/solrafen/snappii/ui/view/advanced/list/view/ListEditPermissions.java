/*
 * Decides for each row whether edit and delete are allowed. A null row is never allowed. Any other
 * row is allowed by the matching user permission, or by ownership. Ownership counts only when
 * allowChangeToOwner is set.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import com.solrafen.snappii.database.DatasourceItem;

/**
 * Rows may be edited or deleted with the user's permission, or by their owner when owners may change their rows.
 */
public class ListEditPermissions implements CellViewAdapter.EditPermissions {

    private final boolean updatePermission;
    private final boolean deletePermission;
    private final boolean allowChangeToOwner;
    private final int userId;

    public ListEditPermissions(boolean updatePermission, boolean deletePermission, boolean allowChangeToOwner, int userId) {
        this.updatePermission = updatePermission;
        this.deletePermission = deletePermission;
        this.allowChangeToOwner = allowChangeToOwner;
        this.userId = userId;
    }

    @Override
    public boolean isAllowItemDelete(DatasourceItem item) {
        return item != null && (deletePermission || isOwner(item));
    }

    @Override
    public boolean isAllowItemEdit(DatasourceItem item) {
        return item != null && (updatePermission || isOwner(item));
    }

    private boolean isOwner(DatasourceItem item) {
        // The int id is turned into decimal text and compared exactly, so userId 42 matches "42"
        // but not "042", and a row with a null user id never matches.
        return allowChangeToOwner && String.valueOf(userId).equals(item.getSnappiiUserId());
    }
}
