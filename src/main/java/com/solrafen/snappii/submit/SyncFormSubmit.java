package com.solrafen.snappii.submit;

import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.submit.tasks.FormSubmitTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Extends SimpleFormSubmit to execute a sequence of form actions synchronously.
 * The submission stops being resumable once one of the results reports an unrecoverable error.
 */
public class SyncFormSubmit extends SimpleFormSubmit {

    // pending queries are not allowed unless enabled explicitly
    private boolean isPendingQueriesAllowed = false;

    void setPendingQueriesAllowed(boolean isPendingQueriesAllowed) {
        this.isPendingQueriesAllowed = isPendingQueriesAllowed;
    }

    public SyncFormSubmit(UniversalForm form) {
        super(form);
    }

    public void submit(FormSubmitTaskRecord taskRecord) {
        if (executePrepareTasks(taskRecord)) {
            List<FormSubmitTask> submitTasks = executeSubmitTasks(taskRecord);
            List<ActionResult> results = getResults();
            boolean isFinished = true;
            if (!submitTasks.isEmpty() && !hasUnrecoverableError(results)) {
                updateFormSubmissionRecord(submitTasks, taskRecord);
                isFinished = taskRecord.getActions().getList().isEmpty();
            }
            taskRecord.setFinished(isFinished);
        }
    }

    @Override
    protected boolean isPendingQueriesAllowed() {
        return isPendingQueriesAllowed;
    }

    private boolean hasUnrecoverableError(List<ActionResult> results) {
        return FluentIterable.from(results).anyMatch(result -> result != null && !result.isRecoverableAfterError());
    }

    /**
     * This method updates the record so that it keeps only the actions of the given tasks,
     * which allows resubmitting of the form.
     *
     * @param submitTasks tasks returned by the submission of the form. Each task
     *                    stores related form's action
     * @param taskRecord object we need to modify for resubmitting of the form
     */
    private void updateFormSubmissionRecord(List<FormSubmitTask> submitTasks, FormSubmitTaskRecord taskRecord) {
        List<FormAction> executedActions = new ArrayList<>();

        if (!submitTasks.isEmpty()) {
            for (FormSubmitTask task : submitTasks) {
                executedActions.add(task.getAction());
            }
        }

        for (Iterator<FormAction> iterator = taskRecord.getActions().getList().iterator(); iterator.hasNext(); ) {
            FormAction action = iterator.next();
            // actions that have no related task are removed from the record
            if (!executedActions.contains(action)) {
                iterator.remove();
            }
        }
    }
}
