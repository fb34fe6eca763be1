/*
 * Carries one result for a control: the control id fixed at construction, an optional action id,
 * the result code and Intent set later, and a Bundle for extra data. The Integer fields stay null
 * until set, so an unset action id or result code can be told apart from any real value.
 */
package com.solrafen.snappii.ui.view;

import android.content.Intent;
import android.os.Bundle;

public class SBundle {
    private final String controlId;
    private Integer actionId;
    private Integer resultCode;
    private Intent data;
    /**
     * Starts as an empty Bundle, so getBundle returns null only after setBundle(null).
     */
    private Bundle bundle = new Bundle();

    public SBundle(String controlId) {
        this.controlId = controlId;
    }

    public String getControlId() {
        return controlId;
    }

    public Integer getActionId() {
        return actionId;
    }

    public void setActionId(Integer actionId) {
        this.actionId = actionId;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    public Intent getData() {
        return data;
    }

    public void setData(Intent data) {
        this.data = data;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public String toString() {
        return "SBundle{controlId=" + controlId + ", actionId=" + actionId + ", resultCode=" + resultCode
                + ", data=" + data + ", bundle=" + bundle + "}";
    }
}
