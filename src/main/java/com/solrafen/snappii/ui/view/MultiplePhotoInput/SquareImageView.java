/*
 * An ImageView that stays square by sizing from its height, turns grey when disabled, and can add
 * the required state to its drawable state.
 */
package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solrafen.snappii.ui.view.CustomViewStates;

@SuppressLint("AppCompatCustomView")
public class SquareImageView extends ImageView {
    private boolean isRequired = false;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Width follows the height spec so the view stays square
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a row height of 80dp, the view measures 80dp by 80dp whatever width the parent
        // offers.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so the required state can be merged into the array when the flag
        // is set.
        int[] drawableStates = super.onCreateDrawableState(extraSpace + 1);
        if (isRequired) {
            mergeDrawableStates(drawableStates, CustomViewStates.REQUIRED_STATE_SET);
        }
        return drawableStates;
    }

    /**
     * Only records the flag and does not call refreshDrawableState; onCreateDrawableState reads
     * the flag when the drawable state is next rebuilt.
     */
    public void setRequired(boolean required) {
        if (isRequired == required)
            return;
        isRequired = required;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Skipped when unchanged; the colour filter is applied before the superclass updates the
        // enabled flag.
        if (enabled == isEnabled()) return;
        setImageEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Saturation 0 makes the image greyscale, while enabling calls clearColorFilter, which removes
     * any colour filter and not just this one.
     */
    private void setImageEnabled( boolean enabled) {
        if(!enabled) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            setColorFilter(filter);
        } else {
            clearColorFilter();
        }
    }
}
