/*
 * Drives a form submission from the UI. submit picks the online or offline implementation from the
 * connection state at call time, may show an offline notice and then a report format choice, and
 * starts the work on an IO thread. Results come back on the main thread, pass through report
 * handling when the implementation asks for it, and then go to FormSubmitResultsHandler, which has
 * this object as its listener. Its outcome reaches the SubmissionListener as finished or error.
 * destroy clears pending subscriptions and the listener, after which no listener callbacks arrive.
 */
package com.solrafen.snappii.submit;

import android.app.AlertDialog;
import android.content.Context;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.submit.handlers.VisibleReportHandler;
import com.solrafen.snappii.ui.activities.FormSubmitResultsHandler;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class Submitter implements FormSubmitResultsHandler.HandleListener {

    private final Context context;
    private final UniversalForm universalForm;
    private final SFormValue formValue;
    private final List<FormAction> formActions;
    /**
     * Holds every started submission so that destroy can unsubscribe them together.
     */
    private final CompositeSubscription compositeSubscription;
    private SubmissionListener submissionListener;

    public Submitter(Context context, UniversalForm universalForm, SFormValue formValue,
                     List<FormAction> formActions) {
        this.context = context;
        this.universalForm = universalForm;
        this.formValue = formValue;
        this.formActions = formActions;

        compositeSubscription = new CompositeSubscription();
    }

    public void setSubmissionListener(SubmissionListener submissionListener) {
        this.submissionListener = submissionListener;
    }

    /**
     * Runs submit logic by type of connection: online or offline
     */
    public void submit() {
        // The connection is checked once here; a change while the dialogs are open does not switch
        // implementations.
        SubmitterImpl submitter = getImplementation();
        if (submitter.isShowOfflineModeMessages()) {
            // Only the offline implementation can return true here, and then only when the form
            // shows messages.
            askOfflineMode(submitter);
        } else {
            continueSubmit(submitter);
        }
    }

    public void destroy() {
        // CompositeSubscription.clear unsubscribes the submissions, so results not yet delivered
        // are dropped, and it leaves the container usable for a later submit.
        compositeSubscription.clear();
        submissionListener = null;
    }

    private SubmitterImpl getImplementation() {
        boolean online = Utils.isConnected();
        return online ?
                new OnlineSubmitterImpl(context, universalForm, formValue)
                :
                new OfflineSubmitterImpl(context, universalForm, formValue);
    }

    private void askOfflineMode(final SubmitterImpl submitter) {
        String okTitle = getOkButtonText();
        String message = Utils.getLocalString("submitFormInOfflineMode", "No Internet Connection. Data will be sent automatically next time you run the app.");
        // The dialog cannot be cancelled, so its single button, which continues the submission, is
        // the only way forward.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(okTitle, (di, i) -> {
                    continueSubmit(submitter);
                    di.cancel();
                })
                .show();
    }

    private void askFormatAndStart(final SubmitterImpl submitter) {
        String okTitle = getOkButtonText();
        String dialogTitle = Utils.getLocalString("chooseFormatDialogTitle", "Choose format of report");
        CharSequence[] items = new CharSequence[]{
                Utils.getLocalString("xlsFormat", "Excel"),
                Utils.getLocalString("pdfFormat", "PDF"),
                Utils.getLocalString("bothFormat", "Both")
        };

        // The checked item starts at index 2, the last entry. The chosen position plus one is
        // passed to fromValue, so Excel gives 1, PDF gives 2 and Both gives 3. The dialog keeps
        // the builder's default cancelability, and dismissing it without the button starts
        // nothing.
        new AlertDialog.Builder(context)
                .setTitle(dialogTitle)
                .setSingleChoiceItems(items, 2, null)
                .setPositiveButton(okTitle, (di, i) -> {
                    AlertDialog alertDialog = ((AlertDialog) di);
                    int position = alertDialog.getListView().getCheckedItemPosition();
                    submitter.setReportFormat(FormSubmitTaskRecord.UserChosenReportType.fromValue(position + 1));
                    startSubmission(submitter);
                    di.dismiss();
                })
                .show();

    }

    private String getOkButtonText() {
        return Utils.getLocalString("OkButton", "Ok");
    }

    /**
     * Returns false when format choice or report sharing is off. In BY_INPUT_CHOICE mode, with a
     * named boolean input that exists and has a value, the answer is whether its text equals the
     * input's yes value. If any of those is missing, or in any other mode, the user is asked.
     * Example: with yes value Y and text N, the dialog is skipped.
     */
    private boolean needUserFormatChoice(UniversalForm control) {
        if (!control.isAllowUserChooseFormat()) {
            return false;
        }

        if (!control.isEnableFormReportSharing()) {
            return false;
        }

        if (control.getFormReportSharingMode() == UniversalForm.FormReportSharingMode.BY_INPUT_CHOICE) {
            String boolControlId = control.getBooleanInputForChoiceId();
            if (StringUtils.isNotBlank(boolControlId)) {
                Control booleanInput = universalForm.getControlByControlId(boolControlId);
                SValue booleanValue = formValue.getValueByControlId(boolControlId);
                if (booleanInput instanceof BooleanInput && booleanValue != null) {
                    String booleanTextValue = booleanValue.getTextValue();
                    return ((BooleanInput) booleanInput).getYesValue().equals(booleanTextValue);
                }
            }
        }

        return true;
    }

    private void continueSubmit(final SubmitterImpl submitter) {
        if (needUserFormatChoice(universalForm)) {
            askFormatAndStart(submitter);
        } else {
            startSubmission(submitter);
        }
    }

    private void startSubmission(final SubmitterImpl submitter) {
        final boolean needReportHandling = submitter.needReportHandling();
        // doOnSubscribe notifies the listener when the work is subscribed, before any result
        // arrives.
        Subscription subscription = submitter.submit(formActions)
                .doOnSubscribe(this::fireSubmissionStarted)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<List<ActionResult>>() {
                    @Override
                    public void onSuccess(List<ActionResult> actionResults) {
                        handlingResults(needReportHandling, actionResults);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Errors are logged and forwarded to the listener, and no result handling
                        // runs for them.
                        Timber.e(throwable);
                        fireSubmissionError(throwable);
                    }
                });

        compositeSubscription.add(subscription);
    }

    private void handlingResults(boolean needReportHandling, List<ActionResult> actionResults) {
        // Report handling runs before the results handler, and only for the online implementation.
        if (needReportHandling) {
            VisibleReportHandler reportHandler = new VisibleReportHandler(context, universalForm, formValue);
            reportHandler.handleResults(actionResults);
        }
        FormSubmitResultsHandler formSubmitResultsHandler = new FormSubmitResultsHandler(context, universalForm.isShowMessages(), universalForm.getSuccessfulSubmitMessage());
        formSubmitResultsHandler.setHandleListener(this);
        formSubmitResultsHandler.handle(actionResults);
    }

    /**
     * Each fire method checks the listener because destroy may have cleared it while work was
     * still pending.
     */
    private void fireSubmissionStarted() {
        if (submissionListener != null) {
            submissionListener.onSubmissionStarted();
        }
    }

    private void fireSubmissionFinished() {
        if (submissionListener != null) {
            submissionListener.onSubmissionFinished();
        }
    }

    private void fireSubmissionError(Throwable t) {
        if (submissionListener != null) {
            submissionListener.onSubmissionError(t);
        }
    }

    @Override
    public void onHandled() {
        fireSubmissionFinished();
    }

    @Override
    public void onError(Exception e) {
        fireSubmissionError(e);
    }

    public interface SubmissionListener {
        void onSubmissionError(Throwable t);

        void onSubmissionFinished();

        void onSubmissionStarted();
    }
}
