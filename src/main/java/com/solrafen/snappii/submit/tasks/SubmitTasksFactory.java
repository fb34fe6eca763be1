/*
 * Turns a stored form submission into the tasks that carry it out. createPrepareTasks builds the
 * preparation steps: a file upload step when needed, a radio-button step every time, and a PDF
 * step when online and the form needs one. createSubmitTasks sorts the record's actions and maps
 * each one through createTask to the task class for its action type, so the returned list keeps
 * the sorted order. The submit info record supplies the app and user ids for preparation and is
 * passed on to the login, sign-up and email tasks.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.database.orm.SubmitInfoRecord;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SubmitTasksFactory {

    // Orders login/signup actions first; otherwise datasource submits come first.
    private static class ActionComparator implements Comparator<FormAction> {
        @Override
        public int compare(FormAction lhs, FormAction rhs) {
            boolean isLhsLoginAction = "submitLogin".equals(lhs.getActionType()) || "submitSignUp".equals(lhs.getActionType());
            boolean isRhsLoginAction = "submitLogin".equals(rhs.getActionType()) || "submitSignUp".equals(rhs.getActionType());

            // True when either side is a login or sign-up action, so such pairs are decided by
            // that branch alone.
            boolean isBothLoginAction = isLhsLoginAction || isRhsLoginAction;

            boolean isLhsDatasourceAction = "submitByDatasource".equals(lhs.getActionType());
            boolean isRhsDatasourceAction = "submitByDatasource".equals(rhs.getActionType());

            // Example: login against datasource gives -1, datasource against login gives 1, and
            // two datasource actions, or two actions of other types, give 0.
            if (isBothLoginAction) {
                if (isLhsLoginAction == isRhsLoginAction) {
                    return 0;
                } else {
                    return isLhsLoginAction ? -1 : 1;
                }
            } else {
                if (isLhsDatasourceAction == isRhsDatasourceAction) {
                    return 0;
                }
                else {
                    return isLhsDatasourceAction ? -1 : 1;
                }
            }
        }
    }

    public static List<FormSubmitTask> createSubmitTasks(boolean pushChosenByUser, FormSubmitTaskRecord submitTaskRecord, UniversalForm formControl) {
        final Actions actions = submitTaskRecord.getActions();
        final List<FormAction> actionList = actions.getList();
        SFormValue formValue = submitTaskRecord.getFormValue();
        SubmitInfoRecord submitInfo = submitTaskRecord.getSubmitInfo();

        // Collections.sort is stable, so actions of equal rank keep their stored order; the list
        // returned by getList is itself reordered.
        Collections.sort(actionList, new ActionComparator());
        Config config = SnappiiApplication.getConfig();

        List<FormSubmitTask> tasks = new ArrayList<>();

        for (FormAction action : actionList) {
            // Every task gets the same form value and submit info; an unsupported action type
            // throws from createTask and stops the whole list from being built.
            tasks.add(createTask(config, formControl, action, formValue, submitTaskRecord.getUserChosenReportType(), submitInfo, pushChosenByUser));
        }

        return tasks;
    }

    public static List<FormPrepareTask> createPrepareTasks(SFormValue formValue, Actions actions, SubmitInfoRecord info) {
        List<FormPrepareTask> tasks = new ArrayList<>();

        final Config config = SnappiiApplication.getConfig();
        final Integer appDbId = info.getAppDbId();
        final int userId = info.getUserId();

        if (needToUploadFiles(config, actions)) {
            tasks.add(new PrepareUploadFilesTask(formValue, appDbId, userId));
        }

        // Added unconditionally, between the upload step and the PDF step.
        tasks.add(new PrepareRadioButtonTask(formValue, appDbId, userId));

        // PDF preparation is only considered while online; offline, needPrepare is not consulted.
        if (Utils.isConnected()) {
            if (PreparePdfTask.needPrepare(formValue)) {
                tasks.add(new PreparePdfTask(config, formValue, appDbId, userId));
            }
        }

        return tasks;
    }

    public static FormSubmitTask createTask(Config config, UniversalForm formControl, FormAction action, SFormValue formValue,
                                            FormSubmitTaskRecord.UserChosenReportType userChosenReportType, SubmitInfoRecord submitInfo, boolean pushChosenByUser) {
        // Checks run in order and the first match wins: login, sign-up, email, any datasource
        // action, server request, payment, add card, edit card.
        FormSubmitTask submitTask = null;

        if ("submitLogin".equals(action.getActionType())) {
            submitTask = new SendToLoginTask(action, formValue, formControl, submitInfo);
        } else if ("submitSignUp".equals(action.getActionType())) {
            submitTask = new SendToSignupTask(action, formValue, formControl, submitInfo);
        } else if (action.getActionType().equals("email")) {
            submitTask = new SendToEmailTask(formControl, action, formValue, userChosenReportType, submitInfo);
        } else if (action.isDataSourceAction()) {
            submitTask = new SendToDatasourceTask(config, action, formValue, pushChosenByUser);
        } else if (action.getActionType().equals("serverRequest")) {
            submitTask = new SendToServerTask(action, formValue, formControl);
        } else if (action.getActionType().equals("submitPayment")) {
            submitTask = new SendToPaymentTask(config, action, formValue);
        } else if (action.getActionType().equals("submitAddCard")) {
            submitTask = new AddStripeCardTask(config, action, formValue);
        } else if (action.getActionType().equals("submitEditCard")) {
            submitTask = new EditCardInStripeTask(config, action, formValue);
        }

        // An unmatched type leaves submitTask null and raises a RuntimeException naming that type.
        if (submitTask == null) {
            throw new RuntimeException("Unsupported action type: " + action.getActionType());
        }
        return submitTask;
    }

    // Files are uploaded when online and at least one action is not a local datasource submit.
    private static boolean needToUploadFiles(Config config, Actions action) {
        if (!Utils.isConnected()) {
            return false;
        }

        // A datasource action is skipped when its datasource is unknown or not remote; the first
        // action not skipped returns true, and an empty action list returns false.
        for (FormAction formAction : action.getList()) {
            if (formAction.isDataSourceAction()) {
                DataSource dataSource = config.getDataSourceById(formAction.getDataSourceId());
                if (dataSource == null || !dataSource.isRemote()) {
                    continue;
                }
            }
            return true;
        }

        return false;
    }

}
