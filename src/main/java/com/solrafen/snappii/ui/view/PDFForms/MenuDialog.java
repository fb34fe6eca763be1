/*
 * Shows a list of menu actions in a cancelable dialog and passes the tapped action to an optional
 * listener. ArrayAdapter labels each row with the action's toString.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.solrafen.snappii.ui.view.PDFForms.actions.MenuAction;

import java.util.List;

public class MenuDialog<T extends MenuAction> {
    private final Context context;
    private List<T> menu;
    private ActionSelectedListener<T> listener;

    public MenuDialog(Context context, List<T> menu) {
        this.menu = menu;
        this.context = context;
    }

    /**
     * Each call builds a new dialog over the list reference given to the constructor, so changes
     * to that list appear the next time it is shown.
     */
    public void show() {
        final ArrayAdapter<T> adapter = new ArrayAdapter<T>(context, android.R.layout.simple_list_item_1, menu);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The dialog closes before the listener runs; when no listener is set, a tap only
                // closes the dialog.
                MenuAction action = adapter.getItem(item);
                dialog.dismiss();
                if (listener != null) {
                    listener.onActionSelected((T) action);
                }
            }
        });
        // Pressing back or touching outside the dialog closes it without calling the listener.
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    public void setActionSelectListener(ActionSelectedListener<T> listener) {
        this.listener = listener;
    }

    public interface ActionSelectedListener<T> {
        public void onActionSelected(T action);
    }
}
