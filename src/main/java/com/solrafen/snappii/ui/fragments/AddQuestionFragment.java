/*
 * Posts the typed text as a new question through the requestor. Success runs the dialog's callback
 * through sentHandler, and an IOException thrown when the request starts is shown as a toast.
 */
package com.solrafen.snappii.ui.fragments;

import android.content.Context;

import com.solrafen.snappii.utils.Utils;

import java.io.IOException;

/**
 * Asks a new question in the community.
 */
public class AddQuestionFragment extends TextEntryDialogFragment {

    @Override
    protected String getTitle() {
        return Utils.getLocalString("askQuestionTitle", "Ask a question");
    }

    @Override
    protected void send(Context appContext, String text) {
        try {
            requestor.addQuestion(text, sentHandler(appContext));
        } catch (IOException e) {
            showError(appContext, e);
        }
    }
}
