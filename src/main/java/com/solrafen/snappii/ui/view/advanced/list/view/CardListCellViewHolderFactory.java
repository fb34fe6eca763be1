/*
 * Builds holders for card-style list cells. Data cells get the configured size and a holder that
 * shares one formulas manager, and progress cells get a plain progress holder.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.View;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.values.SFormValue;

public class CardListCellViewHolderFactory implements CellViewHolderFactory {

    private AdvancedControl control;
    private CellViewBackgroundProvider backgroundProvider;
    private final ControlValueFormulasManager formulasManagerPrototype;
    private SViewFactory sViewFactory;
    private int cellViewWidth;
    private int cellViewHeight;

    public CardListCellViewHolderFactory(AdvancedControl control, SViewFactory viewFactory,
                                         CellViewBackgroundProvider cellViewBackgroundProvider) {
        this.control = control;
        this.sViewFactory = viewFactory;
        this.backgroundProvider = cellViewBackgroundProvider;

        // Built once per factory with an empty-id form value and passed to every data holder it
        // creates.
        formulasManagerPrototype = new ControlValueFormulasManager(control.getCellControls(), new SFormValue(""));
        // Cell size is read from the control once and applied to each cell view before its holder
        // is built.
        cellViewWidth = control.getCellViewWidth();
        cellViewHeight = control.getCellViewHeight();
    }

    @Override
    public CellViewHolder createDataHolder(ItemCellView view) {
        view.setCellViewHeight(cellViewHeight);
        view.setCellViewWidth(cellViewWidth);
        return new CardListCellViewHolder(sViewFactory, control.getCellControls(), backgroundProvider, formulasManagerPrototype, view);
    }

    @Override
    public CellViewHolder createProgressHolder(View view) {
        // Progress holders receive only the background provider and the view.
        return new ProgressViewHolder(backgroundProvider, view);
    }
}
