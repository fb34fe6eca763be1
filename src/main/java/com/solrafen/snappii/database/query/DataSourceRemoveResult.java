package com.solrafen.snappii.database.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a remove: the primary keys of the removed rows.
 */
public class DataSourceRemoveResult extends DataSourceOperationResult {
    private static final long serialVersionUID = 3529713410356186347L;

    private List<String> affectedPrimaryKeys = new ArrayList<>();

    public List<String> getAffectedPrimaryKeys() {
        return affectedPrimaryKeys;
    }

    public void setAffectedPrimaryKeys(List<String> affectedPrimaryKeys) {
        this.affectedPrimaryKeys = affectedPrimaryKeys;
    }
}
