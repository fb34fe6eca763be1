/*
 * Batches user activity records in a static list shared by all callers. sendActivity looks up the
 * control in the app config and builds a pipe-delimited line with a UTC timestamp, then queues it.
 * When ten lines are queued, or whenever postActions is called, the batch is handed to
 * UserActivitySenderService and the list is cleared. The synchronized methods guard the shared
 * list.
 */
package com.solrafen.snappii.common;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.service.UserActivitySenderService;
import com.solrafen.snappii.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class UserActivitySender {

    private static LinkedList<String> actions = new LinkedList<>();

    /**
     * Any exception during lookup or formatting is logged, and that action is dropped.
     */
    public static void sendActivity(String actionName, String controlId) {
        try {
            Control control = SnappiiApplication.getConfig().getControlById(controlId);
            String controlTitle = "";
            // The title is preferred, then the name; if both are blank, an empty string is used.
            if (StringUtils.isNotBlank(control.getTitle())) {
                controlTitle = control.getTitle();
            } else if (StringUtils.isNotBlank(control.getName())) {
                controlTitle = control.getName();
            }
            addAction(actionName, control.getControlTypeConfig(), controlTitle);
        } catch (Exception ex) {
            Timber.e(ex, "cannot send info");
        }
    }

    private static synchronized void addAction(String actionName, String controlType, String controlTitle) {
        // This produces a line such as "tap|<utc time>|controlType:button|controlName:Save".
        String action = actionName + "|"
                + DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime())
                + "|controlType:" + controlType + "|controlName:" + controlTitle;
        addAction(action);
    }

    private static synchronized void addAction(String action) {
        Timber.i(action);
        actions.add(action);
        if (actions.size() >= 10) {
            postActions();
        }
    }

    public static synchronized void postActions() {
        try {
            if (!actions.isEmpty()) {
                UserActivitySenderService.startActionSendActivity(SnappiiApplication.getInstance(), actions);
                // The list is cleared only after the service call returns. If that call throws,
                // the actions stay queued for the next post.
                actions.clear();
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }
}
