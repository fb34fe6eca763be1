/*
 * Base of operation results: success starts false and errorCode starts 0, so a result on which
 * nothing is set counts as failed.
 */
package com.solrafen.snappii.database.query;

import java.io.Serializable;

/**
 * Outcome of a data source operation.
 */
public class DataSourceOperationResult implements Serializable {
    private static final long serialVersionUID = 4176826151349958163L;

    private boolean success;
    private int errorCode;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, e.g. "DataSourceAddResult{success=true, errorCode=0}".
        return getClass().getSimpleName() + "{success=" + success + ", errorCode=" + errorCode + '}';
    }
}
