/*
 * Holds the rows of a table input, each a form value wrapped with an optional hash code. Rows
 * added through addRowFromTableSelection carry a code. Rows added through add or replaced through
 * set carry null, so clearRowsFromTableSelection drops only the coded rows. Each row's non-empty
 * values are written to JSON under a values array, which toString also returns.
 */
package com.solrafen.snappii.values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class STableInputValue extends STableValueBase implements Serializable {

    private static final long serialVersionUID = -6764439511208259168L;

    private ArrayList<TableRow> rowsValues;

    /**
     * ArrayList.clone gives the copy its own list, but the TableRow objects inside are shared with
     * the source.
     */
    protected final void copyTo(STableInputValue dst) {
	super.copyTo(dst);
	dst.rowsValues = (ArrayList<TableRow>) rowsValues.clone();
    }

    @Override
    protected void addValueFieldToJSON(JSONObject json) throws JSONException {
	JSONArray jsonArray = new JSONArray();
	for (TableRow tableRow : rowsValues) {
	    JSONObject jsonTableRow = new JSONObject();
	    JSONArray jsonRow = new JSONArray();
	    for (SValue value : tableRow.getRow().getValues()) {
		if (!value.isEmpty()) {
		    jsonRow.put(value.toJson());
		}
	    }
	    jsonTableRow.put("row", jsonRow);
	    jsonArray.put(jsonTableRow);
	}
	json.put("values", jsonArray);
    }

    public STableInputValue() {
	this("");
    }

    public STableInputValue(String controlId) {
	super(controlId);
	rowsValues = new ArrayList<>();
    }

    @Override
    public STableInputValue clone(String controlId) {
	STableInputValue dst = new STableInputValue();
	copyTo(dst);
	dst.setControlId(controlId);
	return dst;
    }

    @Override
    public List<SFormValue> getRows() {
	List<SFormValue> list = new ArrayList<>();
	for (TableRow tableRow : rowsValues) {
	    list.add(tableRow.row);
	}
	return list;
    }

    /**
     * Reads the values array back from toJson. If that throws a JSONException, the message is
     * logged and an empty string is returned.
     */
    public String toString() {
	String data = "";
	try {
	    JSONObject json = toJson();
	    JSONArray jsonArray = json.getJSONArray("values");
	    data = jsonArray.toString();
	} catch (JSONException ex) {
	    Timber.e(ex.getMessage());
	}
	return data;
    }

    @Override
    public void clear() {
	rowsValues.clear();
    }

    @Override
    public void add(SFormValue row) {
	addNewRow(row, null);
    }

    @Override
    public void set(int idx, SFormValue row) {
	rowsValues.set(idx, new TableRow(row, null));
    }

    @Override
    public boolean isEmpty() {
	return rowsValues.isEmpty();
    }

    @Override
    public int size() {
	return rowsValues.size();
    }

    /**
     * Gives one entry per row, in order, with null for rows not added from a selection. For rows A
     * (null), B (42) and C (null) it returns null, 42, null.
     */
    public ArrayList<Integer> getTableSelectionHashCodes() {
	ArrayList<Integer> hashCodes = new ArrayList<>();
	for (TableRow tableRow : rowsValues) {
	    hashCodes.add(tableRow.itemHashCode);
	}
	return hashCodes;
    }

    public List<TableRow> getTableRow() {
	return rowsValues;
    }

    public void clearRowsFromTableSelection() {
	// Removes through the iterator, since removing from the list inside the loop would throw
	// ConcurrentModificationException. In the example above, only B is removed.
	for (Iterator<TableRow> iterator = rowsValues.iterator(); iterator.hasNext();) {
	    TableRow tableRow = iterator.next();
	    if (tableRow.itemHashCode != null) {
		iterator.remove();
	    }
	}
    }

    public void addRowFromTableSelection(SFormValue row, int hashCode) {
	addNewRow(row, hashCode);
    }

    private void addNewRow(SFormValue row, Integer hashCode) {
	rowsValues.add(new TableRow(row, hashCode));
    }

    @Override
    public void remove(int idx) {
	rowsValues.remove(idx);
    }

    public static class TableRow implements Serializable {

	private static final long serialVersionUID = 5826639958495391315L;

	private SFormValue row;
	public Integer itemHashCode = null;

	public TableRow(SFormValue row, Integer itemHashCode) {
	    this.row = row;
	    this.itemHashCode = itemHashCode;
	}

	public SFormValue getRow() {
	    return row;
	}
    }
}
