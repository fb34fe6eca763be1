package com.solrafen.snappii.ui.view.form;

import java.io.Serializable;

/**
 * What a form does once its pages are built, set by how the form was reached.
 */
public class FormBehaviourConfig implements Serializable {
    private static final long serialVersionUID = 4205336418765230912L;

    public boolean needLoad;
    public boolean needRefreshManualControls;
    public boolean needCalcDefault;
    public boolean needSaveInitialState;
    public boolean needSubmitAfterLoad;
    public boolean needProcessResult;
    public FormResult formResult;

    /** The form was returned to with the result of a form it opened: that result is to be applied. */
    public void needProcessResult(FormResult formResult) {
        this.formResult = formResult;
        this.needProcessResult = formResult != null;
    }
}
