/*
 * Lays out a table header that keeps at most one icon image and one field view, silently dropping
 * any other child. Enabling or disabling the header passes the state to the field and dims or
 * restores the icon. The required flag is forwarded to the field.
 */
package com.solrafen.snappii.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TableHeaderLayout extends LinearLayout {

    private ImageView addIconView = null;
    private FieldView fieldView = null;

    public TableHeaderLayout(Context context) {
        super(context);
    }

    public TableHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public TableHeaderLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {

        // ViewGroup's other addView overloads and XML inflation all reach this method, so the
        // filter covers every way a child is added.
        if (child instanceof ImageView) {
            // A second ImageView is discarded without error; the first one is kept.
            if (addIconView != null) return;
            addIconView = (ImageView)child;
        } else if (child instanceof FieldView) {
            if (fieldView != null) return;
            fieldView = (FieldView)child;
        } else
            return;

        super.addView(child, index, params);
    }

    @Override
    public void setEnabled(boolean enabled) {

        // Repeating the current state does nothing, so children are only updated on a real change.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);

            if (fieldView != null) fieldView.setEnabled(enabled);
            // Disabled icons are drawn at alpha 70/255, about 0.27.
            if (addIconView != null) addIconView.setAlpha(enabled ? 1.0f : 70 / 255f);
        }
    }

    /**
     * Does nothing until a FieldView child has been added.
     */
    public void setRequired(boolean isRequired) {
        if (fieldView != null) fieldView.setRequired(isRequired);
    }
}
