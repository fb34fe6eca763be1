package com.solrafen.snappii.ui.view.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The root of a form screen: the form view and, above or below it, views added to the screen (a banner ad).
 */
public class FormViewLayout extends LinearLayout {
    private int additionalViewPosition = 0;

    public FormViewLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public FormViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** 0 puts added views above the form, 1 below it. */
    public void setAdditionalViewPosition(int position) {
        this.additionalViewPosition = position;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (index < 0 && !(child instanceof FormView)) {
            index = Math.min(additionalViewPosition, getChildCount());
        }
        super.addView(child, index, params);
    }
}
