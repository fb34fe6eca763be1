/*
 * Adds an error message and a needUpdate flag to the base operation result, for a custom list
 * command; both stay null and false until their setters are called.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.database.query.DataSourceOperationResult;

/**
 * Result of a custom list command run on the server.
 */
public class DataSourceCustomCommandResult extends DataSourceOperationResult {
    private static final long serialVersionUID = -6419350278917436251L;

    private String errorMessage;
    private boolean needUpdate;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }
}
