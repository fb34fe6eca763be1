package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.TableSelectionDataMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows chosen in a table selection, each with the hash code of the data source item it was made from.
 */
public class STableSelectionValue extends STableValueBase {

    private static final long serialVersionUID = -1502389106412581647L;

    private ArrayList<SFormValue> rows = new ArrayList<>();
    private ArrayList<Integer> itemsHashCodes = new ArrayList<>();
    private List<TableSelectionDataMapping> fields = new ArrayList<>();
    private boolean hasCondition;
    private String whereClouse;

    public STableSelectionValue() {
        this("");
    }

    public STableSelectionValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(STableSelectionValue dst) {
        super.copyTo(dst);
        dst.rows = new ArrayList<>(rows);
        dst.itemsHashCodes = new ArrayList<>(itemsHashCodes);
        dst.fields = fields;
        dst.hasCondition = hasCondition;
        dst.whereClouse = whereClouse;
    }

    @Override
    public STableSelectionValue clone(String controlId) {
        STableSelectionValue dst = new STableSelectionValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }

    @Override
    public List<SFormValue> getRows() {
        return new ArrayList<>(rows);
    }

    public List<Integer> getItemsHashCodes() {
        return new ArrayList<>(itemsHashCodes);
    }

    @Override
    public void clear() {
        rows.clear();
        itemsHashCodes.clear();
    }

    @Override
    public void add(SFormValue row) {
        add(row, null);
    }

    public void add(SFormValue row, Integer itemHashCode) {
        rows.add(row);
        itemsHashCodes.add(itemHashCode);
    }

    @Override
    public void set(int idx, SFormValue row) {
        rows.set(idx, row);
    }

    @Override
    public void remove(int idx) {
        rows.remove(idx);
        itemsHashCodes.remove(idx);
    }

    public void removeWithItemHashCode(int itemHashCode) {
        int idx = itemsHashCodes.indexOf(itemHashCode);
        if (idx >= 0) {
            remove(idx);
        }
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty() && !hasCondition;
    }

    public List<TableSelectionDataMapping> getFields() {
        return fields;
    }

    public void setFields(List<TableSelectionDataMapping> fields) {
        this.fields = fields;
    }

    /**
     * Whether the rows are chosen by a condition (an invisible table selection) instead of by the user.
     */
    public boolean isHasCondition() {
        return hasCondition;
    }

    public void setHasCondition(boolean hasCondition) {
        this.hasCondition = hasCondition;
    }

    public String getWhereClouse() {
        return whereClouse;
    }

    public void setWhereClouse(String whereClouse) {
        this.whereClouse = whereClouse;
    }
}
