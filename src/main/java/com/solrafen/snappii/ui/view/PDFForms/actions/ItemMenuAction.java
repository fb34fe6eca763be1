/*
 * Base for menu actions tied to one PdfField, which subclasses read back through getItemOptions.
 */
package com.solrafen.snappii.ui.view.PDFForms.actions;

import com.solrafen.snappii.ui.view.PDFForms.PdfField;

public abstract class ItemMenuAction extends MenuAction{

    private PdfField itemOptions;

    public ItemMenuAction(String title, PdfField itemOptions) {
        super(title);
        this.itemOptions = itemOptions;
    }

    /**
     * This protected variant also attaches a run listener, which MenuAction.run calls with this
     * action.
     */
    protected ItemMenuAction(String title, PdfField itemOptions, RunActionListener runActionListener) {
        super(title, runActionListener);
        this.itemOptions = itemOptions;
    }

    public PdfField getItemOptions() {
        return itemOptions;
    }
}
