/*
 * Binds one form value to an item view and tracks its list position, so edit and delete callbacks
 * carry both the value and its position.
 */
package com.solrafen.snappii.ui.view.MultilineEntry.presenters;

import android.view.View;

import com.solrafen.snappii.values.SFormValue;

public interface ItemPresenter {

    void bind(SFormValue value);

    SFormValue getSFormValue();

    View getView();

    void setPosition(int position);

    int getPosition();

    void setOnItemListener(OnItemListener listener);

    interface OnItemListener {
        void onItemDelete(SFormValue value, int position);

        void onItemEdit(SFormValue value, int position);
    }
}
