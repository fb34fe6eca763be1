/*
 * Pushes offline work to the server in one pass per intent: geotracking locations, then stored
 * form submissions, then pending datasource queries. An AtomicBoolean guard drops intents that
 * arrive while a pass runs, and each exit path of onHandleIntent resets it. A progress
 * notification is built up front but is shown only by the form or datasource steps when they have
 * work. If it was shown, a success or failure notification replaces it at the end. Stored form
 * records are fetched in batches of 15 and sent batch after batch by recursion until a batch is
 * empty or a record stays unfinished.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.broadcastreceiver.SnappiiNotification;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DatasourceSynchronizer;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.network.OAuthHelper;
import com.solrafen.snappii.service.geotracking.TrackingSynchronizer;
import com.solrafen.snappii.submit.SyncFormSubmit;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.submit.handlers.SilentReportHandler;
import com.solrafen.snappii.ui.activities.FormSubmitResultsHandler;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.io.IOException;
import java.io.InvalidClassException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class OfflineSubmitService extends IntentService {

    /**
     * The localized messages are resolved once, when the class is loaded.
     */
    private static final String START_SYNCH_PENDING_QUERY =  Utils.getLocalString("offlineDataSyncStarted", "Data sync is in progress");

    private static final String SYNCH_PENDING_QUERY_COMPLETED = Utils.getLocalString("offlineDataSyncFinished", "Data was successfully synced");

    private static final String SYNCH_PENDING_QUERY_ERROR = Utils.getLocalString("offlineDataSyncError", "Data sync failed");

    /**
     * Shared by onHandleIntent and the helper methods, which call isShown and show on it, so it
     * must be built before any step runs.
     */
    private SnappiiNotification notification;

    /**
     * Claimed with compareAndSet so only one caller starts a pass; each early return must set it
     * back to false, or every later intent would be dropped.
     */
    private final AtomicBoolean isSyncInProgress = new AtomicBoolean(false);

    public OfflineSubmitService() {
        super(OfflineSubmitService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!isSyncInProgress.compareAndSet(false, true)) {
            Timber.i("Submit is already in progress. Don't start another one.");
            return;
        }
        if (!Utils.isConnected()) {
            Timber.i("No Internet connection.");
            isSyncInProgress.set(false);
            return;
        }
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            Timber.i("Config is null. Can't sync offline data");
            isSyncInProgress.set(false);
            return;
        }
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if (appModule == null) {
            Timber.i("SnappiiAppModule is null");
            isSyncInProgress.set(false);
            return;
        }
        final int appDbId = config.getAppDbId();
        final int branch = appModule.getAppLoadRequest().getBranch();
        String title = Utils.getApplicationName(this, getApplicationContext().getPackageName());
        notification = new SnappiiNotification.Builder(getApplicationContext())
                .indeterminateProgress()
                .ongoing(true)
                .setMessage(START_SYNCH_PENDING_QUERY)
                .setTitle(title)
                .build();

        // Java's &= on booleans does not short-circuit, so all three steps run even if an earlier
        // one fails; for example, a geotracking failure makes the result false but forms and
        // datasources are still synced.
        boolean isSyncFinished = true;
        isSyncFinished &= startSyncGeotracking(appDbId);
        isSyncFinished &= startSubmitFormData(appDbId, branch);
        isSyncFinished &= startDatasourceSynchronization(appDbId, config);
        // If neither step had work, the notification was never shown and no result notification is
        // posted.
        if (notification.isShown()) {
            SnappiiNotification.Builder builder = new SnappiiNotification.Builder(this)
                    .setTitle(title);
            if (isSyncFinished) {
                // On success the ongoing progress notification is cancelled before the completion
                // message is shown in its place.
                notification.cancel();
                builder.setMessage(SYNCH_PENDING_QUERY_COMPLETED);
            } else {
                builder.setMessage(SYNCH_PENDING_QUERY_ERROR);
            }
            notification = builder.build();
            notification.show();
        }
        isSyncInProgress.set(false);
    }

    private boolean startSyncGeotracking(int appDbId) {
        return TrackingSynchronizer.get().syncLocationToDynamoTable(SnappiiApplication.getContext());
    }

    private boolean startDatasourceSynchronization(int appDbId, Config config) {
        return executePendingQueries(appDbId, config);
    }

    /**
     * Any exception while fetching or sending form records is logged and counts as a failed step.
     */
    private boolean startSubmitFormData(int appDbId, int branch) {
        try {
            return submitOfflineData(SnappiiApplication.getContext(), appDbId, branch);
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * With no pending queries the notification stays hidden and the step reports success.
     */
    private synchronized boolean executePendingQueries(int appDbId, Config config) {
        Timber.i("executePendingQueries started");
        boolean isSyncFinished = true;

        DatasourceSynchronizer datasourceSynchronizer = new DatasourceSynchronizer(this, config);
        if (datasourceSynchronizer.getCount() > 0) {
            if (!notification.isShown()) {
                notification.show();
            }
            isSyncFinished = datasourceSynchronizer.startSync();
        }
        return isSyncFinished;
    }

    private boolean submitOfflineData(Context context, int appDbId, int branch) throws SQLException, IOException {
        boolean isSubmitted;
        FormSubmitTaskHelper tableHelper = FormSubmitTaskHelper.getHelper(context);
        List<FormSubmitTaskRecord> unfinishedList;
        try {
            // Fetches at most 15 unfinished records for this app and branch.
            unfinishedList = tableHelper.getUnfinishedBatch(appDbId, branch, 15L);
        } catch (SQLException e) {
            // InvalidClassException is the Java serialization error for stored objects that no
            // longer match their class; deleteUnfinished is called on the table, yet the exception
            // is still rethrown so this pass reports failure.
            if (e.getCause() instanceof InvalidClassException) {
                try {
                    tableHelper.deleteUnfinished();
                } catch (Exception exception) {
                    Timber.e(exception);
                }
            }
            throw e;
        } finally {
            // The helper is closed here, after the batch has already been loaded into the list.
            tableHelper.close();
        }

        // Base case of the recursion: an empty batch counts as success.
        if (unfinishedList.isEmpty()) {
            Timber.i("No items to submit!");
            return true;
        }
        if (!notification.isShown()) {
            notification.show();
        }
        isSubmitted = sendFormSubmits(unfinishedList, context, appDbId, branch);
        // Recursion goes on only when every record in the batch finished and was removed, so the
        // next query returns the records that follow; for 40 records that gives batches of 15, 15
        // and 10, then an empty batch and true.
        if (isSubmitted) {
            isSubmitted = submitOfflineData(context, appDbId, branch);
        }
        return isSubmitted;
    }

    private boolean sendFormSubmits(List<FormSubmitTaskRecord> formSubmitTaskRecords, Context context, int appDbId, int branch) throws IOException {
        boolean isSubmitSuccess = true;
        boolean wasSend = false;
        Timber.i("Items to submit: %s", formSubmitTaskRecords.size());
        for (FormSubmitTaskRecord formSubmitTaskRecord : formSubmitTaskRecords) {
            Timber.i("submit started");
            SFormValue formValue = formSubmitTaskRecord.getFormValue();
            UniversalForm form = SubmitUtils.getUniversalFormFromRecord(formSubmitTaskRecord);

            // Forms tied to an OAuth datasource are not submitted here; a sticky registration
            // event carrying the record id is posted instead, and the record's isFinished value
            // still decides the batch result.
            Integer oAuthDatasourceId = OAuthHelper.getOAuthDatasourceId(form);
            if (oAuthDatasourceId == null) {
                SyncFormSubmit syncFormSubmit = new SyncFormSubmit(form);
                // submit sets the record's finished state, which then decides whether the task is
                // removed or saved back with its new state.
                syncFormSubmit.submit(formSubmitTaskRecord);

                if (formSubmitTaskRecord.isFinished()) {
                    SubmitUtils.removeFormSubmissionTask(context, formSubmitTaskRecord.getId());
                } else {
                    SubmitUtils.updateFormSubmissionTask(context, formSubmitTaskRecord);
                }

                List<ActionResult> results = syncFormSubmit.getResults();

                final SilentReportHandler reportHandler = new SilentReportHandler(formValue, form, context);
                reportHandler.handleResults(results);

                // Posted as sticky so a subscriber that registers later still receives the latest
                // result.
                Object message = FormSubmitResultsHandler.getEventBusMessage(results);
                if (message != null) {
                    EventBus.getDefault().postSticky(message);
                }

                Timber.i("data has been sent");
            } else {
                EventBus.getDefault().postSticky(new BusMessages.OAuthRegistrationEvent(oAuthDatasourceId, formSubmitTaskRecord.getId()));
            }

            boolean isFinished = formSubmitTaskRecord.isFinished();
            // wasSend becomes true if any record finished, while isSubmitSuccess stays true only
            // if all of them did.
            wasSend |= isFinished;
            isSubmitSuccess &= isFinished;
        }
        // The unfinished count is refreshed and announced only when at least one record finished
        // in this batch.
        if (wasSend) {
            SubmitUtils.updateUnfinishedCount(context, appDbId, branch);
            EventBus.getDefault().postSticky(new BusMessages.ChangeUnfinishedSubmissions());
        }
        return isSubmitSuccess;
    }

    public static String getOfflineSubmitIntentAction(Context context) {
        // Prefixed with the package name so the action string differs between apps.
        String action = context.getApplicationContext().getPackageName() + ".custom.intent.OFFLINE_SUBMIT";
        Timber.d(action);
        return action;
    }
}
