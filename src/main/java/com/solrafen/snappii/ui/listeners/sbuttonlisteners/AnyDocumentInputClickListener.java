/*
 * With no document yet, a click goes straight to the file picker for the input's control id and
 * MIME type. Otherwise it shows a dialog built from two parallel lists, titles and actions, which
 * addActions fills; the picked row runs the action at the same index. The fields are protected and
 * addActions can be overridden, so subclasses can change the menu.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.ui.view.SDocumentInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDocumentValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A document input: the user picks a file from another app; once there is one the user may open it, pick another
 * or clear it.
 */
public class AnyDocumentInputClickListener implements Executor {
    protected final Context context;
    protected final DocumentUploadInput input;
    protected final SDocumentInputView view;

    public AnyDocumentInputClickListener(Context context, DocumentUploadInput input, SDocumentInputView view) {
        this.context = context;
        this.input = input;
        this.view = view;
    }

    @Override
    public void execute() {
        SDocumentValue value = view.getValue();
        // A null value and an empty one are treated alike: both mean nothing has been picked yet.
        if (value == null || value.isEmpty()) {
            DocumentActions.pickFile(context, input.getControlId(), view.getImpl().getMimeType());
            return;
        }
        final List<String> titles = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        // Both lists start empty here, so each dialog row index equals the position at which its
        // action was added.
        addActions(titles, actions, value);
        new AlertDialog.Builder(context)
                .setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        actions.get(which).run();
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    /**
     * Must add exactly one title per action, in the same order. With these three, row 0 opens the
     * file, row 1 picks again and row 2 clears. The value is final because the runnables capture
     * it.
     */
    protected void addActions(List<String> titles, List<Runnable> actions, final SDocumentValue value) {
        titles.add(Utils.getLocalString("openButton", "Open"));
        actions.add(new Runnable() {
            @Override
            public void run() {
                DocumentActions.openFile(context, value.getPath(), view.getImpl().getMimeType());
            }
        });
        titles.add(Utils.getLocalString("chooseAnotherButton", "Choose another"));
        actions.add(new Runnable() {
            @Override
            public void run() {
                DocumentActions.pickFile(context, input.getControlId(), view.getImpl().getMimeType());
            }
        });
        titles.add(Utils.getLocalString("clearButton", "Clear"));
        actions.add(new Runnable() {
            @Override
            public void run() {
                view.clear();
            }
        });
    }
}
