package com.solrafen.snappii.database.query;

/**
 * Result of an add: the primary key of the new row.
 */
public class DataSourceAddResult extends DataSourceOperationResult {
    private static final long serialVersionUID = 7205384906227530151L;

    private String snappiiPrimaryKey;

    public String getSnappiiPrimaryKey() {
        return snappiiPrimaryKey;
    }

    public void setSnappiiPrimaryKey(String snappiiPrimaryKey) {
        this.snappiiPrimaryKey = snappiiPrimaryKey;
    }
}
