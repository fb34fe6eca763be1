/*
 * Posts the typed text as an answer to the question whose id was set beforehand. If setQuestionId
 * was never called, the id sent is 0.
 */
package com.solrafen.snappii.ui.fragments;

import android.content.Context;

import com.solrafen.snappii.utils.Utils;

import java.io.IOException;

/**
 * Answers a question of the community.
 */
public class AddResponseFragment extends TextEntryDialogFragment {
    /**
     * Set by the caller before the dialog is shown; it identifies the question being answered.
     */
    private int questionId;

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    @Override
    protected String getTitle() {
        return Utils.getLocalString("discResponseTitle", "Answer");
    }

    @Override
    protected void send(Context appContext, String text) {
        try {
            requestor.addResponse(questionId, text, sentHandler(appContext));
        } catch (IOException e) {
            showError(appContext, e);
        }
    }
}
