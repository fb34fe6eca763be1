/*
 * Handles the reports from a submission on screen. It collects them from the action results, then
 * acts on the form's sharing mode: it shows an OK/View dialog, shows a three-way choice dialog, or
 * starts download tasks directly. The handler is its own dialog click listener, so onClick reads
 * the sharing mode again. It then either reads the checked list item or combines the mode's
 * actions with the pressed button before starting the tasks. handleResults must run before any
 * click, because it fills the list that downloadReports iterates.
 */
package com.solrafen.snappii.submit.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.snappii.asynctask.SharedReportDownloadTask;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class VisibleReportHandler implements DialogInterface.OnClickListener, SharedReportHandler {

    private final Context context;
    private final UniversalForm parentControl;
    private final SFormValue formValue;

    /**
     * This list is rebuilt on each handleResults call and read later by downloadReports, including
     * when a dialog button is clicked.
     */
    private List<SharedReport> sharedReports;

    public VisibleReportHandler(Context context, UniversalForm parentControl, SFormValue formValue) {
        this.context = context;
        this.parentControl = parentControl;
        this.formValue = formValue;
    }

    @Override
    public void handleResults(List<ActionResult> results) {
        // Reports go into a list, not a set, so a report found in several results gets one task
        // per occurrence.
        sharedReports = new ArrayList<>();
        for (ActionResult actionResult : results) {
            if (actionResult.hasReports() && !actionResult.getReports().isEmpty()) {
                sharedReports.addAll(actionResult.getReports());
            }
        }

        switch (parentControl.getFormReportSharingMode()) {
            case SAVE_OPTIONAL_VIEW:
                showOkViewReportActionDialog();
                break;
            case BY_USER_CHOICE:
                showChooseReportActionDialog();
                break;
            default:
                // SAVE, ALWAYS, BY_INPUT_CHOICE and any other mode download with no dialog. An
                // empty action set starts nothing.
                downloadReports(getReportsActions());
                break;
        }
    }

    private void showOkViewReportActionDialog() {
        // Both buttons share this listener, and onClick tells View apart from OK by the neutral
        // button id.
        new AlertDialog.Builder(context)
                .setMessage(Utils.getLocalString("formSubmissionSuccessMessage"))
                .setTitle(Utils.getLocalString("formSubmissionTitle"))
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), this)
                .setNeutralButton(Utils.getLocalString("viewButton", "View"), this)
                .show();
    }

    private void showChooseReportActionDialog() {
        String[] items = new String[]{
                Utils.getLocalString("viewAndSaveReport", "View and save"),
                Utils.getLocalString("justSaveReport", "Just save"),
                Utils.getLocalString("nothingDoWithReport", "Nothing")
        };
        // The first item is preselected and the only button is positive, so onClick reads the
        // choice from the list view rather than from which.
        new AlertDialog.Builder(context)
                .setTitle(parentControl.getReportDialogText())
                .setSingleChoiceItems(items, 0, null)
                .setPositiveButton(Utils.getLocalString("OkButton", "Ok"), this)
                .show();
    }

    private Set<SharedReport.Action> getReportsActions() {
        // Maps the mode to actions: SAVE gives save only, while ALWAYS and an approved input
        // choice give view and save. Every other mode, or an unapproved choice, gives an empty
        // set.
        Set<SharedReport.Action> actions = new HashSet<>();
        UniversalForm.FormReportSharingMode formReportSharingMode = parentControl.getFormReportSharingMode();
        switch (formReportSharingMode) {
            case SAVE:
                actions.add(SharedReport.Action.SAVE);
                break;
            case ALWAYS:
                actions.add(SharedReport.Action.VIEW);
                actions.add(SharedReport.Action.SAVE);
                break;
            case BY_INPUT_CHOICE:
                // determine if the user select the appropriate choice
                String controlId = parentControl.getBooleanInputForChoiceId();
                if (StringUtils.isNotBlank(controlId)) {
                    Control control = parentControl.getControlByControlId(controlId);
                    SValue sValue = formValue.getValueByControlId(controlId);
                    if (control instanceof BooleanInput && sValue != null) {
                        String actualResult = sValue.getTextValue();
                        String yesValue = ((BooleanInput) control).getYesValue();
                        // The yes value must exactly equal the submitted text; a blank id, a
                        // control that is not a BooleanInput, or a missing value leave the set
                        // empty.
                        boolean isActionAppropriate = yesValue.equals(actualResult);

                        if (isActionAppropriate) {
                            actions.add(SharedReport.Action.VIEW);
                            actions.add(SharedReport.Action.SAVE);
                        }
                    }
                }
                break;
        }
        return actions;
    }

    private void downloadReports(Set<SharedReport.Action> actions) {
        // An empty set, for example when Nothing is chosen in the choice dialog, skips every task.
        if (!actions.isEmpty()) {
            for (SharedReport report : sharedReports) {
                // The flag passed is true here, where the silent handler passes false.
                new SharedReportDownloadTask(context, report, actions, true).execute();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UniversalForm.FormReportSharingMode formReportSharingMode = parentControl.getFormReportSharingMode();
        Set<SharedReport.Action> actions = new HashSet<>();

        if (UniversalForm.FormReportSharingMode.BY_USER_CHOICE.equals(formReportSharingMode)) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            int position = alertDialog.getListView().getCheckedItemPosition();
            // Position 0 gives view and save, 1 gives save only, and 2 (Nothing) or no selection
            // leaves the set empty.
            if (0 == position) {
                actions.add(SharedReport.Action.VIEW);
                actions.add(SharedReport.Action.SAVE);
            } else if (1 == position) {
                actions.add(SharedReport.Action.SAVE);
            }
        } else {
            // In SAVE_OPTIONAL_VIEW, getReportsActions adds nothing, so OK yields save only and
            // the neutral View button yields view and save. SAVE is added whatever the mode.
            actions.addAll(getReportsActions());
            actions.add(SharedReport.Action.SAVE);
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                actions.add(SharedReport.Action.VIEW);
            }
        }

        dialog.dismiss();
        downloadReports(actions);
    }
}
