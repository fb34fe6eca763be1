package com.solrafen.snappii.submit.handlers;

import com.solrafen.snappii.submit.actionResult.ActionResult;

import java.util.List;

/**
 * Implementators of this interface have to define behaviour
 * for handling of {@link com.solrafen.snappii.ui.view.SharedReport}
 */
public interface SharedReportHandler {

    void handleResults(List<ActionResult> results);

}
