/*
 * After a submission, gathers the reports attached to the action results and, with no dialog,
 * starts a save-only download task for each one when the form's sharing mode allows it.
 * handleResults merges the reports into a set and decides whether to act. That decision comes from
 * the sharing mode and, in the input-choice mode, from the submitted value of the configured
 * boolean control. It then passes the set to downloadReports.
 */
package com.solrafen.snappii.submit.handlers;

import android.content.Context;

import com.solrafen.snappii.asynctask.SharedReportDownloadTask;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SilentReportHandler implements SharedReportHandler {

    private final SFormValue data;
    private final UniversalForm universalForm;

    private Context context;

    public SilentReportHandler(SFormValue data, UniversalForm universalForm, Context context) {
        this.data = data;
        this.universalForm = universalForm;
        this.context = context;
    }

    @Override
    public void handleResults(List<ActionResult> results) {
        Set<SharedReport> reports = getSharedReports(results);

        // With no reports, the form is never consulted and no task starts.
        if (reports.isEmpty()) {
            return;
        }

        boolean isActionAppropriate = false;

        UniversalForm.FormReportSharingMode formReportSharingMode = universalForm.getFormReportSharingMode();
        // Any other mode, such as SAVE_OPTIONAL_VIEW or BY_USER_CHOICE, leaves the flag false, so
        // nothing is downloaded.
        switch (formReportSharingMode) {
            case SAVE:
            case ALWAYS:
                isActionAppropriate = true;
                break;
            case BY_INPUT_CHOICE:
                // determine if the user select the appropriate choice
                String controlId = universalForm.getBooleanInputForChoiceId();
                if (StringUtils.isNotBlank(controlId)) {
                    Control control = universalForm.getControlByControlId(controlId);
                    SValue sValue = data.getValueByControlId(controlId);
                    if (control instanceof BooleanInput && sValue != null) {
                        String actualResult = sValue.getTextValue();
                        String yesValue = ((BooleanInput) control).getYesValue();
                        // This is approved only when the submitted text exactly equals the
                        // control's yes value. A blank id, a control that is not a BooleanInput,
                        // or a missing value all leave it false.
                        isActionAppropriate = yesValue.equals(actualResult);
                    }
                }
                break;
        }
        if (isActionAppropriate) {
            Set<SharedReport.Action> actions = new HashSet<SharedReport.Action>();
            // Only SAVE is requested, even in ALWAYS mode, so nothing is opened for viewing here.
            actions.add(SharedReport.Action.SAVE);
            downloadReports(actions, reports);
        }
    }

    private Set<SharedReport> getSharedReports(List<ActionResult> results) {
        // A set drops any report that appears in several results, judged by SharedReport's equals
        // and hashCode.
        Set<SharedReport> reports = new HashSet<SharedReport>();
        for (ActionResult actionResult : results) {
            if (actionResult.hasReports() && !actionResult.getReports().isEmpty()) {
                reports.addAll(actionResult.getReports());
            }
        }
        return reports;
    }

    private void downloadReports(Set<SharedReport.Action> actions, Set<SharedReport> reports) {
        for (SharedReport report : reports) {
            // Each report gets its own task, and the flag passed is false, where the visible
            // handler passes true.
            new SharedReportDownloadTask(context, report, actions, false).execute();
        }
    }
}
