/*
 * Image value that holds a reference to a table selection value, set through its only constructor
 * or the setter, and it keeps no copy of that value.
 */
package com.solrafen.snappii.values;

public class STableSelectionButtonValue extends SImageValue {

    private STableSelectionValue tableSelectionValue;

    public STableSelectionButtonValue(STableSelectionValue tableSelectionValue) {
        this.tableSelectionValue = tableSelectionValue;
    }

    public STableSelectionValue getTableSelectionValue() {
        return tableSelectionValue;
    }

    public void setTableSelectionValue(STableSelectionValue tableSelectionValue) {
        this.tableSelectionValue = tableSelectionValue;
    }
}
