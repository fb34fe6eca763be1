/*
 * Item-set form input with one extra string, listControlId, which starts empty and is changed only
 * through its setter.
 */
package com.solrafen.snappii.config.controls;

public abstract class AbstractListInput extends AbstractItemsSetInput {

    private String listControlId = "";

    public AbstractListInput() {
    }

    public AbstractListInput(Control control) {
        super (control);
    }

    public void setListControlId(String listControlId) {
        this.listControlId = listControlId;
    }

    public String getListControlId() {
        return listControlId;
    }
}
