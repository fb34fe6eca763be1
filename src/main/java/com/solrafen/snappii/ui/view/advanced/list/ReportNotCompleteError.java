package com.solrafen.snappii.ui.view.advanced.list;

/**
 * The server has not finished making the report yet.
 */
public class ReportNotCompleteError extends Exception {

    private static final long serialVersionUID = -3417735519526722310L;

    public ReportNotCompleteError() {
        super("Report is not complete");
    }
}
