/*
 * Runs one of the titled executors collected by the composite. None does nothing, and one runs at
 * once without a dialog. Two or more are listed by title in a dialog, and the picked row runs the
 * executor at that index.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.snappii.utils.Utils;

/**
 * Runs its only action directly, or lets the user choose one of its actions by title.
 */
public class ChooseActionListener extends CompositeListener {
    private final Context context;

    public ChooseActionListener(Context context) {
        this.context = context;
    }

    @Override
    public void execute() {
        if (executors.isEmpty()) {
            return;
        }
        if (executors.size() == 1) {
            executors.get(0).execute();
            return;
        }
        // Titles are built in list order, so the dialog's which index matches executors; for
        // example, [library, clear] makes row 1 clear the input.
        String[] titles = new String[executors.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = executors.get(i).getTitle();
        }
        new AlertDialog.Builder(context)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        executors.get(which).execute();
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }
}
