package com.solrafen.snappii.database.query;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a select: one page of items and the total count of matching rows.
 */
public class DataSourceSelectResult extends DataSourceOperationResult {
    private static final long serialVersionUID = -1530410958785127357L;

    private List<DatasourceItem> items = new ArrayList<>();
    private int total;

    public List<DatasourceItem> getItems() {
        return items;
    }

    public void setItems(List<DatasourceItem> items) {
        this.items = items;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
