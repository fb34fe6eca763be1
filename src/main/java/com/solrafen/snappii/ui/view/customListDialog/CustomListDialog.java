/*
 * Builds the dialog's content in code: a vertical layout with a list that takes the remaining
 * height and a full-width button below it, set as the dialog's view.
 */
package com.solrafen.snappii.ui.view.customListDialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A dialog showing a list to choose from, with a button under it that clears the choice.
 */
public class CustomListDialog extends AlertDialog {

    /**
     * Built in init and returned by getListView in place of the dialog's own list.
     */
    private ListView listView;
    /**
     * No text or click handler is set here; callers reach the button through getClearButton.
     */
    private Button clearButton;

    public CustomListDialog(Context context) {
        super(context);
        // Both constructors run init, so the list and button exist before the dialog is shown.
        init(context);
    }

    public CustomListDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Context context) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        FrameLayout listContainer = new FrameLayout(context);
        listView = new ListView(context);
        listContainer.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 makes the list fill the space the button leaves, so a long list
        // cannot push the button out of view.
        content.addView(listContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        clearButton = new Button(context);
        content.addView(clearButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setView(content);
    }

    @Override
    public ListView getListView() {
        return listView;
    }

    public Button getClearButton() {
        return clearButton;
    }
}
