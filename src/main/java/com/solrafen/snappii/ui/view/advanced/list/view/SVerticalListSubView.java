/*
 * Lays out the advanced list as a top-to-bottom, non-reversed vertical list that always reports it
 * can expand.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

class SVerticalListSubView extends SAdvancedListSubViewBase {

    public SVerticalListSubView(Context context) {
        super(context);
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public boolean canExpand() {
        return true;
    }
}
