/*
 * Holds four flags for what a cell overlay shows: highlight, selection checkbox, edit button and
 * delete button. The constants are preset combinations, and with no setters an instance never
 * changes after it is built.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

final class CellViewState {
    public static final CellViewState NONE = new CellViewState(false, false, false, false);
    public static final CellViewState EDIT_AND_DELETE = new CellViewState(true, false , true, true);
    public static final CellViewState EDIT = new CellViewState(true, false, true, false);
    public  static final CellViewState DELETE = new CellViewState(true, false, false, true);
    public  static final CellViewState SELECTION = new CellViewState(true, true, false, false);
    public static final CellViewState TRANSPARENT_SELECTION = new CellViewState(false, true, false, false);

    private boolean showOverlay = false;
    private boolean showSelectionControl = false;
    private boolean showEditControl = false;
    private boolean showDeleteControl = false;

    public CellViewState() {
    }

    /**
     * Argument order is overlay, selection, edit, delete; for example, DELETE is overlay plus
     * delete only.
     */
    public CellViewState(boolean showOverlay, boolean showSelectionControl, boolean showEditControl, boolean showDeleteControl) {
        this.showOverlay = showOverlay;
        this.showSelectionControl = showSelectionControl;
        this.showEditControl = showEditControl;
        this.showDeleteControl = showDeleteControl;
    }

    public boolean isShowOverlay() {
        return showOverlay;
    }

    public boolean isShowSelectionControl() {
        return showSelectionControl;
    }

    public boolean isShowEditControl() {
        return showEditControl;
    }

    public boolean isShowDeleteControl() {
        return showDeleteControl;
    }

    /**
     * Compares all four flags, so a new instance with the same flags equals a preset; the
     * no-argument constructor gives all false, which equals NONE. A null argument fails the
     * instanceof check and returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CellViewState)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        CellViewState rhs = (CellViewState)obj;
        return showOverlay == rhs.showOverlay &&
                showDeleteControl == rhs.showDeleteControl &&
                showEditControl == rhs.showEditControl &&
                showSelectionControl == rhs.showSelectionControl;
    }
}
