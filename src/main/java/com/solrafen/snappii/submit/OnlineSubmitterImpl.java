/*
 * Submits a form task while online in one run with pending queries allowed, never shows the
 * offline notice, and asks Submitter to pass the results through visible report handling.
 */
package com.solrafen.snappii.submit;

import android.content.Context;

import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

class OnlineSubmitterImpl extends SubmitterImpl {

    OnlineSubmitterImpl(Context context, UniversalForm universalForm, SFormValue controlValue) {
        super(context, universalForm, controlValue);
    }

    @Override
    boolean isShowOfflineModeMessages() {
        return false;
    }

    @Override
    boolean needReportHandling() {
        return true;
    }

    @Override
    public List<ActionResult> startSubmit(FormSubmitTaskRecord record) {
        return runSubmit(record);
    }
}
