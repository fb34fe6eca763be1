/*
 * Grid version of the sub view: createLayoutManager builds a GridLayoutManager with the column
 * count fixed at construction, and canExpand reports false.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;

class SGalleryGridSubView extends SAdvancedListSubViewBase {

    private int columnsCount;

    public SGalleryGridSubView(Context context, int columnsCount) {
        super(context);

        this.columnsCount = columnsCount;
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        // GridLayoutManager extends LinearLayoutManager, so the base class's visible-position
        // queries still work. It rejects a column count below 1.
        return new GridLayoutManager(this.getContext(), columnsCount);
    }

    @Override
    public boolean canExpand() {
        return false;
    }

}
