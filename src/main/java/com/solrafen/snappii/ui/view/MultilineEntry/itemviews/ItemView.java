/*
 * A view for one item: it takes a value of type T and reports edit and delete clicks through its
 * listener.
 */
package com.solrafen.snappii.ui.view.MultilineEntry.itemviews;

import android.view.View;

public interface ItemView<T> {

    View getView();

    void setValue(T value);

    void setOnItemClickListener(OnClickListener listener);

    interface OnClickListener {
        void onEdit();

        void onDelete();
    }
}
