/*
 * Sends lists of user action strings to the server through NewSnappiiRequestor and buffers them in
 * a local table when offline or when sending fails. Before each send, the stored actions are read,
 * appended after the new ones and cleared from the table. The combined list is then posted as one
 * comma-joined string with the current user's ID. On failure the whole combined list is stored
 * again. startActionSendActivity packs the list into the intent that onHandleIntent reads.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.database.orm.UserActionsRecord;
import com.solrafen.snappii.database.orm.UserActionsTableHelper;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class UserActivitySenderService extends IntentService {

    /**
     * Action and extra names start with the class name so they differ from other components' keys.
     */
    public static final String ACTION_PREFIX = UserActivitySenderService.class.getName();
    private static final String ACTION_SEND_ACTIVITY = ACTION_PREFIX + ".action.sendActivity";
    private static final String SEND_ACTIVITY_EXTRA = ACTION_PREFIX + ".extra.activity";

    public UserActivitySenderService() {
        super("UserActivitySenderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action, or a null intent, are ignored.
            if (ACTION_SEND_ACTIVITY.equals(action)) {
                final ArrayList<String> userActions = intent.getStringArrayListExtra(SEND_ACTIVITY_EXTRA);
                preformSendActivity(userActions);
            }
        }
    }

    private void preformSendActivity(ArrayList<String> userActions) {
        if (!Utils.isConnected()) {
            //push info into local db for sending them later
            storeInfoToDatabase(userActions);
            return;
        }
        // Copied so that stored actions can be appended without changing the list taken from the
        // intent.
        List<String> actions = new ArrayList<>(userActions);
        // The table is cleared here, before the send, so until a failed send stores them again the
        // old actions exist only in this list.
        addStoredInfoFromDatabase(actions);
        Timber.v("Sending user actions:\n" + StringUtils.join(actions, "\n"));

        NewSnappiiRequestor snappiiRequestor = NewSnappiiRequestor.getSharedInstance();
        boolean actionsWasSuccessfullySent = false;
        try {
            SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
            // With no app module the flag stays false and all actions go back to the table.
            if (appModule != null) {
                UserCredentialsProvider userCredentialsProvider = appModule.getUserCredentialsProvider();
                snappiiRequestor.postActions(StringUtils.join(actions, ","), userCredentialsProvider.getUserInfo().getID());
                actionsWasSuccessfullySent = true;
            }
        } catch (IOException e) {
            // After an IOException the flag stays false, so the combined actions are kept for the
            // next send.
            Timber.e("User actions not sent due to error. They will be stored in database");
        }
        if (!actionsWasSuccessfullySent) {
            storeInfoToDatabase(actions);
        }
    }

    private void addStoredInfoFromDatabase(List<String> actions) {
        UserActionsTableHelper tableHelper = UserActionsTableHelper.getHelper(this);
        try {
            final List<UserActionsRecord> records = tableHelper.selectAll();
            for (UserActionsRecord record : records) {
                actions.add(record.getUserAction());
            }
            // Cleared only after every record was read; if the select throws, the table keeps its
            // rows and only the new actions are sent.
            tableHelper.clear();
        } catch (SQLException e) {
            Timber.e(e, "Error while retrieving stored user action from database");
        } finally {
            tableHelper.close();
        }
    }

    private void storeInfoToDatabase(List<String> userActions) {
        UserActionsTableHelper tableHelper = UserActionsTableHelper.getHelper(this);
        try {
            tableHelper.addAll(userActions);
        } catch (Exception e) {
            // A failed insert is only logged, and those actions are dropped.
            Timber.e(e, "Can't store user action to database");
        } finally {
            tableHelper.close();
        }
    }

    public static void startActionSendActivity(Context context, List<String> userActions) {
        Intent intent = new Intent(context, UserActivitySenderService.class);
        intent.setAction(ACTION_SEND_ACTIVITY);
        // Copied into an ArrayList because putStringArrayListExtra accepts only that type.
        intent.putStringArrayListExtra(SEND_ACTIVITY_EXTRA, new ArrayList<>(userActions));
        context.startService(intent);
    }
}
