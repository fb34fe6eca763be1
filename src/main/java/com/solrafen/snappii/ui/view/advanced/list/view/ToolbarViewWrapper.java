package com.solrafen.snappii.ui.view.advanced.list.view;

/**
 * The toolbar of an advanced list. Its mode: 0 normal, 1 sharing (choosing rows), 2 editing,
 * 3 all rows chosen, 4 not all rows chosen, 5 no rows.
 */
public abstract class ToolbarViewWrapper {

    public abstract void setMode(int mode);

    public abstract int getMode();

    public abstract void toolbarUpdate();
}
