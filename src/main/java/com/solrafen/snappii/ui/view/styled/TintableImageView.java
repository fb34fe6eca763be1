/*
 * Recomputes the tint whenever the view's drawable state changes and applies it to the image as a
 * colour filter.
 */
package com.solrafen.snappii.ui.view.styled;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose image is tinted with a colour that follows its state (selected, pressed...).
 */
@SuppressLint("AppCompatCustomView")
public class TintableImageView extends ImageView {
    private ColorStateList tint;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTintColor(ColorStateList tint) {
        this.tint = tint;
        updateTint();
    }

    /**
     * The framework calls this on each state change, so the colour follows pressed or selected
     * without the caller reapplying it.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateTint();
    }

    private void updateTint() {
        if (tint == null) {
            return;
        }
        int color = tint.getColorForState(getDrawableState(), tint.getDefaultColor());
        // SRC_IN paints the colour over the image's opaque pixels, using the image's alpha as the
        // shape.
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
