package com.solrafen.snappii.ui.fragments;

import android.content.Context;

import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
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
    protected void send(final Context appContext, String text) {
        try {
            requestor.addQuestion(text, new AsyncHandler<CommunityQuestion>() {
                @Override
                public void onSuccess(CommunityQuestion result) {
                    onSent();
                }

                @Override
                public void onError(Exception e) {
                    showError(appContext, e);
                }
            });
        } catch (IOException e) {
            showError(appContext, e);
        }
    }
}
