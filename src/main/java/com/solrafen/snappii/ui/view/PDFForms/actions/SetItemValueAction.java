/*
 * Base for field menu actions that produce a new value and hand it to a listener.
 */
package com.solrafen.snappii.ui.view.PDFForms.actions;

import com.solrafen.snappii.ui.view.PDFForms.PdfField;

public abstract class SetItemValueAction extends ItemMenuAction {
    protected FieldValueListener fieldValueListener;

    public SetItemValueAction(String filedName, PdfField itemOptions) {
        super(filedName, itemOptions);
    }

    /**
     * Passes the value with this action's field to the listener from setFieldValueListener; with
     * no listener set, the value is dropped.
     */
    protected void notifyValueChanged(String value) {
        if (fieldValueListener != null) {
            fieldValueListener.setFieldValue(getItemOptions(), value);
        }
    }

    public void setFieldValueListener(FieldValueListener listener) {
        fieldValueListener = listener;
    }

    public interface FieldValueListener {
        void setFieldValue(PdfField item, String value);
    }
}
