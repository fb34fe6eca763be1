/*
 * Shared base for the online and offline submitters. It holds the form, its value and the chosen
 * report type, and compiles them into a FormSubmitTaskRecord when the Single from submit is
 * subscribed. That record goes to the subclass's startSubmit, which calls runSubmit. runSubmit
 * runs a SyncFormSubmit, saves the record to the outgoing store if it did not finish, and
 * refreshes the unfinished count. setReportFormat must be called before subscribing for the choice
 * to reach the record.
 */
package com.solrafen.snappii.submit;

import android.content.Context;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.database.orm.SubmitInfoRecord;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;
import java.util.ListIterator;

import rx.Single;

import timber.log.Timber;

abstract class SubmitterImpl {

    /**
     * Keeping the application context means this object, whose work runs off the main thread, does
     * not hold on to the context it was given.
     */
    private final Context applicationContext;
    private final UniversalForm universalForm;
    private final SFormValue formValue;
    /**
     * Starts as DEFAULT and is read only when the record is compiled.
     */
    private FormSubmitTaskRecord.UserChosenReportType reportType;

    SubmitterImpl(Context context, UniversalForm universalForm, SFormValue controlValue) {
        applicationContext = context.getApplicationContext();
        this.universalForm = universalForm;
        formValue = controlValue;
        reportType = FormSubmitTaskRecord.UserChosenReportType.DEFAULT;
    }

    abstract boolean needReportHandling();

    abstract boolean isShowOfflineModeMessages();

    abstract List<ActionResult> startSubmit(FormSubmitTaskRecord submitTask);


    void setReportFormat(FormSubmitTaskRecord.UserChosenReportType reportType) {
        this.reportType = reportType;
    }

    Single<List<ActionResult>> submit(final List<FormAction> formActions) {
        // Nothing runs until subscription. The record is then built and submitted on the
        // subscribing thread, and results are delivered only if the subscriber is still
        // subscribed.
        return Single.create(singleSubscriber ->
        {
            List<ActionResult> results = startSubmit(createRecord(formActions));
            if (!singleSubscriber.isUnsubscribed()) {
                singleSubscriber.onSuccess(results);
            }
        });
    }

    /**
     * Create {@link FormSubmitTaskRecord} from {@link #formValue} and {@link #universalForm}.
     * Data source actions are dropped when the form value is in edit mode without a data source item.
     */
    private FormSubmitTaskRecord createRecord(List<FormAction> formActions) {
        FormSubmitTaskRecord submitTask = SubmitUtils.compileSubmitTask(universalForm, formValue, formActions, reportType);
        // PDF form controls keep all their actions, even in mode 2 without a data source item.
        if (universalForm instanceof PdfFormControl) {
            return submitTask;
        }
        if (formValue.getMode() == 2 && formValue.getDatasourceItem() == null) {
            Actions actions = submitTask.getActions();
            ListIterator<FormAction> iterator = actions.getList().listIterator();
            while (iterator.hasNext()) {
                FormAction formAction = iterator.next();
                if (formAction.isDataSourceAction()) {
                    iterator.remove();
                    Timber.i("Refuse to submit to dataSource. Have not proper dataSource item with EDIT mode.");
                }
            }
        }
        return submitTask;
    }


    UniversalForm getControl() {
        return universalForm;
    }

    private void saveRecordInDatabase(FormSubmitTaskRecord submitTask) {
        SubmitUtils.saveFormToOutgoing(applicationContext, submitTask);
    }

    /**
     * Submits the task with pending queries allowed.
     *
     * @param submitTask Item for processing.
     */
    List<ActionResult> runSubmit(FormSubmitTaskRecord submitTask) {
        return runSubmit(submitTask, true);
    }

    /**
     * Exceptions from the submit are logged and not rethrown. The finally block still stores an
     * unfinished record, and whatever results were collected before the failure are returned.
     */
    List<ActionResult> runSubmit(FormSubmitTaskRecord submitTask, boolean allowPendingQueries) {
        SyncFormSubmit submitProcess = new SyncFormSubmit(getControl());
        submitProcess.setPendingQueriesAllowed(allowPendingQueries);
        try {
            submitProcess.submit(submitTask);
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            if (!submitTask.isFinished()) {
                saveRecordInDatabase(submitTask);
            }
        }
        List<ActionResult> results = submitProcess.getResults();
        SubmitInfoRecord info = submitTask.getSubmitInfo();
        // The unfinished count is refreshed only when the record carries submit info.
        if (info != null) {
            SubmitUtils.updateUnfinishedCount(applicationContext, info.getAppDbId(), info.getBranch());
        }

        return results;
    }
}
