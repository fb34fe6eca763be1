/*
 * Advanced list whose cells are built by CardListCellViewHolderFactory and drawn without
 * backgrounds, instead of the base list's alternating colours.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;

import com.solrafen.snappii.values.SValue;

/**
 * The list of the user's saved payment cards.
 */
public class SAdvancedCardListView extends SAdvancedListView<SValue> {

    public SAdvancedCardListView(Context context) {
        super(context);
    }

    @Override
    protected CellViewHolderFactory createCellViewHolderFactory() {
        return new CardListCellViewHolderFactory(getAdvancedControl(), getViewFactory(), new CellViewNoBackgroundProvider());
    }
}
