/*
 * Base for buttons that style themselves: each constructor calls setTheme after the superclass
 * constructor, so every subclass's styling runs on creation.
 */
package com.solrafen.snappii.ui.view.styled;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public abstract class SButton extends Button {
    public SButton(Context context) {
        super(context);
        setTheme();
    }

    public SButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTheme();
    }

    public SButton(Context context, AttributeSet attrs, int stylingAttrs) {
        super(context, attrs, stylingAttrs);
        setTheme();
    }

    /**
     * Subclass implementations run during construction, before the subclass's own fields are
     * initialized.
     */
    public abstract void setTheme();
}
