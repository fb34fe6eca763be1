/*
 * Abstract base for form submit tasks: hands the form value to SubmitTask and keeps the form
 * action, which subclasses read through getAction.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.values.SFormValue;

/**
 * It is a base submit task for {@link SFormValue}.
 */
public abstract class FormSubmitTask extends SubmitTask {
    /**
     * Set only in the constructor here, and may hold null.
     */
    private FormAction formAction;

    public FormSubmitTask(FormAction formAction, SFormValue formValue) {
        super(formValue);
        this.formAction = formAction;
    }

    public FormAction getAction() {
        return formAction;
    }


}
