/*
 * A plain View that adds a "required" flag to its drawable state, so state-based drawables can
 * style required and enabled fields. setRequired calls refreshDrawableState, which makes Android
 * rebuild the state through onCreateDrawableState.
 */
package com.solrafen.snappii.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class FieldView extends View {
    private boolean required = false;

    public FieldView(Context context) {
        super(context);
    }

    public FieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FieldView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        refreshDrawableState();
    }

    /**
     * The required state is only reported while the view is enabled, so a required but disabled
     * field gets neither custom state.
     */
    protected boolean needRequiredState() {
        return isRequired() && isEnabled();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for two extra slots so there is room for the two custom state sets that may be
        // merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (needRequiredState()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }
        if (this.isEnabled()) {
            mergeDrawableStates(drawableState, CustomViewStates.ENABLE_VIEW_STATE_SET);
        }
        return drawableState;
    }
}
