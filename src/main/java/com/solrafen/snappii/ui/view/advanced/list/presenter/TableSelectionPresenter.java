/*
 * An advanced list presenter that can also set and return a table selection value.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.values.STableSelectionValue;

public interface TableSelectionPresenter extends AdvancedListPresenter {

    void setValue(STableSelectionValue value);

    STableSelectionValue getValue();
}
