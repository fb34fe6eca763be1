/*
 * Runs a form submission in two phases built by SubmitTasksFactory, first prepare tasks and then
 * submit tasks. Every non-null task result is collected into one list in run order. Subclasses
 * decide when each phase runs and whether pending queries are allowed.
 */
package com.solrafen.snappii.submit;

import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.submit.tasks.FormPrepareTask;
import com.solrafen.snappii.submit.tasks.FormSubmitTask;
import com.solrafen.snappii.submit.tasks.SubmitTasksFactory;

import java.util.ArrayList;
import java.util.List;

public abstract class SimpleFormSubmit {

    private final UniversalForm universalForm;
    private final List<ActionResult> results;

    SimpleFormSubmit(UniversalForm universalForm) {
        this.universalForm = universalForm;
        results = new ArrayList<>();
    }

    /**
     * Runs prepare tasks in order. At the first one that does not finish successfully, its result
     * is recorded, later tasks never run and false is returned. An empty task list returns true.
     */
    boolean executePrepareTasks(FormSubmitTaskRecord task) {
        List<FormPrepareTask> prepareTasks = SubmitTasksFactory.createPrepareTasks(task.getFormValue(), task.getActions(), task.getSubmitInfo());
        for (FormPrepareTask prepareTask : prepareTasks) {
            prepareTask.run();
            ActionResult actionResult = prepareTask.getResult();
            if (actionResult != null) {
                addResult(actionResult);
            }
            if (!prepareTask.isSuccessfullyFinished()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the tasks that did not finish successfully. A failed task stops the loop only when
     * its result asks to fail the next ones; a failure without a result lets the rest run.
     * Example: A succeeds, B fails with failNextOnError and C never runs, so B and C are returned.
     */
    List<FormSubmitTask> executeSubmitTasks(FormSubmitTaskRecord task) {
        List<FormSubmitTask> submitTasks = SubmitTasksFactory.createSubmitTasks(isPendingQueriesAllowed(), task, universalForm);
        if (!submitTasks.isEmpty()) {
            List<FormSubmitTask> finishedSubmitTasks = new ArrayList<>();
            for (FormSubmitTask submitTask : submitTasks) {
                submitTask.run();
                ActionResult actionResult = submitTask.getResult();
                if (actionResult != null) {
                    addResult(actionResult);
                }
                if (submitTask.isSuccessfullyFinished()) {
                    finishedSubmitTasks.add(submitTask);
                } else if (actionResult != null && actionResult.failNextOnError()) {
                    break;
                }
            }
            submitTasks.removeAll(finishedSubmitTasks);
            return submitTasks;
        }
        return submitTasks;
    }

    private void addResult(ActionResult actionResult) {
        results.add(actionResult);
    }

    /**
     * Returns the internal list itself, so a caller holding it sees results added by later phases.
     */
    public List<ActionResult> getResults() {
        return results;
    }

    /**
     * Defaults to false; it is read when the submit tasks are created.
     */
    protected boolean isPendingQueriesAllowed() {
        return false;
    }
}
