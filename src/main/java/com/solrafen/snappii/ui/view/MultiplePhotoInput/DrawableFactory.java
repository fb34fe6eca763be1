package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * The drawables of a multiple photo input, in its input theme.
 */
interface DrawableFactory {

    /**
     * @return the input's background, outlined in the required colour while a photo is required
     */
    Drawable getBackgroundDrawable(Context context);

    /**
     * @return the picture of the cell that adds a photo
     */
    Drawable getActionDrawable(Context context);
}
