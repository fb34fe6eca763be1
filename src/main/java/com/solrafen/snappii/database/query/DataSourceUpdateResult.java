package com.solrafen.snappii.database.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of an update: the primary keys of the changed rows. A form that saves a row takes
 * the result of an update or of an add alike, hence the parent class.
 */
public class DataSourceUpdateResult extends DataSourceAddResult {
    private static final long serialVersionUID = -2611416519893616213L;

    private List<String> affectedPrimaryKeys = new ArrayList<>();

    public List<String> getAffectedPrimaryKeys() {
        return affectedPrimaryKeys;
    }

    public void setAffectedPrimaryKeys(List<String> affectedPrimaryKeys) {
        this.affectedPrimaryKeys = affectedPrimaryKeys;
    }
}
