/*
 * Runs the prepare tasks of a record and then its submit tasks, skipping submission when any
 * prepare task fails; pending queries stay disallowed.
 */
package com.solrafen.snappii.submit;

import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;

public class ShadowFormSubmit extends SimpleFormSubmit {

    ShadowFormSubmit(UniversalForm universalForm) {
        super(universalForm);
    }

    public void submit(FormSubmitTaskRecord task) {
        if (executePrepareTasks(task)) {
            executeSubmitTasks(task);
        }
    }

}
