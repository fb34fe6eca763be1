/*
 * Base for item views that holds the foreground and icon colours and routes clicks to an
 * ItemView.OnClickListener. A click on the primary container means edit, and a click on the remove
 * action means delete.
 */
package com.solrafen.snappii.ui.view.MultilineEntry.itemviews;

import android.view.View;

import com.snappii_corp.task_manager.R;

public abstract class AbstractItemView<T> implements View.OnClickListener, ItemView<T> {

    private final int foregroundColor;
    private final int iconColor;
    private ItemView.OnClickListener listener;


    public AbstractItemView(int foregroundColor, int iconColor) {
        this.foregroundColor = foregroundColor;
        this.iconColor = iconColor;
    }

    @Override
    public void setOnItemClickListener(ItemView.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before a listener is set are ignored, and so are clicks on views with
        // any other id.
        if (listener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.primary_container:
                listener.onEdit();
                break;
            case R.id.remove_action:
                listener.onDelete();
                break;
            default:
                // Do nothing
                break;
        }
    }

    protected int getIconColor() {
        return iconColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }
}
