/*
 * Guards the choice dialog of a multiple choice view behind its parent list. findEmptyParent looks
 * the control up in the app config. When it is a MultipleChoiceList whose database options name a
 * parent input with no value in the current form, it returns that parent's control. execute then
 * shows an OK-only alert naming the parent; otherwise it opens the view's choices dialog. The view
 * must be both an Android View and an SMultiChoiceView for the casts to succeed.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.ChoiceFromDBOptions;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.ui.view.SMultiChoiceView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the choices of a multiple choice list; a list that depends on another list waits until that one is chosen.
 */
public class MultichoiceClickListener implements Executor {
    private final String controlId;
    private final List<Control> buttons;
    private final SView view;
    private final SFormValue formValue;

    public MultichoiceClickListener(String controlId, List<Control> buttons, View parentView, SView view, SFormValue formValue) {
        this.controlId = controlId;
        this.buttons = buttons;
        this.view = view;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        Control parent = findEmptyParent();
        if (parent != null) {
            Context context = ((View) view).getContext();
            new AlertDialog.Builder(context)
                    .setMessage(Utils.getLocalString("selectParentChoiceFirst", "Please choose a value for") + " "
                            + StringUtils.defaultString(parent.getTitle()))
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), null)
                    .show();
            return;
        }
        ((SMultiChoiceView) view).showChoicesDialog();
    }

    /**
     * Returns null whenever no prompt is needed: the control is not a MultipleChoiceList, there is
     * no form value, there is no parent id, or the parent already holds a non-empty value.
     */
    private Control findEmptyParent() {
        Control control = SnappiiApplication.getConfig().getControlById(controlId);
        if (!(control instanceof MultipleChoiceList) || formValue == null) {
            return null;
        }
        ChoiceFromDBOptions options = ((MultipleChoiceList) control).getDbOptions();
        String parentId = options != null ? options.getParentMultipleInputId() : null;
        if (StringUtils.isBlank(parentId)) {
            return null;
        }
        SValue parentValue = formValue.getValueByControlId(parentId);
        if (parentValue != null && !parentValue.isEmpty()) {
            return null;
        }
        // The parent is looked for first among the given buttons and then in the config, so the
        // title shown comes from a matching button when one exists. A null list goes straight to
        // the config lookup, which may itself return null.
        if (buttons != null) {
            for (Control button : buttons) {
                if (parentId.equals(button.getControlId())) {
                    return button;
                }
            }
        }
        return SnappiiApplication.getConfig().getControlById(parentId);
    }
}
