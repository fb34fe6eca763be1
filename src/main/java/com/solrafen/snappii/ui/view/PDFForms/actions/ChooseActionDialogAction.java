/*
 * Menu action that, when run, opens a MenuDialog listing a nested set of actions, so one entry can
 * lead to a submenu. The chosen sub-action goes to the supplied listener instead of being run
 * here, and getIcon returns 0.
 */
package com.solrafen.snappii.ui.view.PDFForms.actions;

import android.content.Context;

import com.solrafen.snappii.ui.view.PDFForms.MenuDialog;

import java.util.List;

public class ChooseActionDialogAction extends MenuAction {
    protected List<MenuAction> actions;
    private MenuDialog.ActionSelectedListener<MenuAction> actionSelectedListener;
    private Context context;

    public ChooseActionDialogAction(Context context, String title, List<MenuAction> actions, MenuDialog.ActionSelectedListener<MenuAction> actionSelectedListener) {
        super(title);
        this.actions = actions;
        this.actionSelectedListener = actionSelectedListener;
        this.context = context;
    }

    @Override
    public int getIcon() {
        return 0;
    }

    @Override
    public void run() {
        // A new dialog is built on every run from the stored list reference, so edits to that list
        // show up the next time it opens.
        MenuDialog<MenuAction> menuDialog = new MenuDialog<>(context, actions);
        menuDialog.setActionSelectListener(actionSelectedListener);
        menuDialog.show();

    }
}
