/*
 * Supplies the drawable used as a list cell's background for each position.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;

public interface CellViewBackgroundProvider {
    Drawable getBackground(int position);
}
