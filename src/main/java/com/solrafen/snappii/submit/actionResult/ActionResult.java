package com.solrafen.snappii.submit.actionResult;

import com.solrafen.snappii.ui.view.SharedReport;

import java.util.Collections;
import java.util.List;

/**
 * Outcome of one submit action: success and the message to show.
 */
public class ActionResult {
    private boolean success;
    private String result;
    private String actionType;
    private String responseType;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    /**
     * @return how the result text is to be shown (html, message, status, url) for a server request action
     */
    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public boolean hasReports() {
        return false;
    }

    public List<SharedReport> getReports() {
        return Collections.emptyList();
    }

    /**
     * @return true when a failure of this action must stop the actions after it
     */
    public boolean failNextOnError() {
        return false;
    }

    /**
     * @return false when a failure of this action can't be fixed by submitting again
     */
    public boolean isRecoverableAfterError() {
        return true;
    }
}
