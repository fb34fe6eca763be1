/*
 * Base for one step of a form submission: it holds the submitted form value and, once a subclass's
 * run has finished, the ActionResult and success flag that callers read through getResult and
 * isSuccessfullyFinished.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.values.SFormValue;

public abstract class SubmitTask {

    private ActionResult actionResult;
    /**
     * Stays false unless run reports success; getResult returns null until run has set a result.
     */
    private boolean isSuccessfullyFinished = false;
    private SFormValue formValue;

    public SubmitTask(SFormValue formValue) {
        this.formValue = formValue;
    }

    protected SFormValue getFormValue() {
        return formValue;
    }

    public abstract void run();

    public ActionResult getResult() {
        return actionResult;
    }

    protected void setActionResult(ActionResult actionResult) {
        this.actionResult = actionResult;
    }

    public boolean isSuccessfullyFinished() {
        return isSuccessfullyFinished;
    }

    protected void setSuccessfullyFinished(boolean successfullyFinished) {
        isSuccessfullyFinished = successfullyFinished;
    }

    public NewSnappiiRequestor getRequestor() {
        return NewSnappiiRequestor.getSharedInstance();
    }
}
