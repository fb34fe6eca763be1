/*
 * Collects the shared reports produced by an action and returns them through the report accessors.
 * hasReports always answers true, even while the list is still empty.
 */
package com.solrafen.snappii.submit.actionResult;

import com.solrafen.snappii.ui.view.SharedReport;

import java.util.ArrayList;
import java.util.List;

public class ReportActionResult extends ActionResult {

    private List<SharedReport> sharedReports = new ArrayList<SharedReport>();

    @Override
    public List<SharedReport> getReports() {
        return sharedReports;
    }

    public void addSharedReports(List<SharedReport> sharedReports) {
        this.sharedReports.addAll(sharedReports);
    }

    @Override
    public boolean hasReports() {
        return true;
    }

}
