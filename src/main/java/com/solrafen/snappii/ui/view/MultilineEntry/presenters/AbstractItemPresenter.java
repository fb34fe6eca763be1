/*
 * Holds one item's form value and position, and passes the item view's delete and edit clicks to a
 * registered listener along with both.
 */
package com.solrafen.snappii.ui.view.MultilineEntry.presenters;

import com.solrafen.snappii.ui.view.MultilineEntry.itemviews.ItemView;
import com.solrafen.snappii.values.SFormValue;

public abstract class AbstractItemPresenter implements ItemView.OnClickListener, ItemPresenter {
    protected OnItemListener onItemListener;
    private int position;
    private SFormValue formValue;

    @Override
    public void bind(SFormValue value) {
        this.formValue = value;
    }

    @Override
    public SFormValue getSFormValue() {
        return formValue;
    }

    @Override
    public void onDelete() {
        // Clicks that arrive before a listener is set are dropped without effect.
        if (onItemListener == null) {
            return;
        }
        // Sends the value from the last bind call and the position from the last setPosition call;
        // position is 0 if setPosition was never called.
        onItemListener.onItemDelete(formValue, position);
    }

    @Override
    public void onEdit() {
        if (onItemListener == null) {
            return;
        }
        onItemListener.onItemEdit(formValue, position);
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setOnItemListener(OnItemListener listener) {
        this.onItemListener = listener;
    }

}
