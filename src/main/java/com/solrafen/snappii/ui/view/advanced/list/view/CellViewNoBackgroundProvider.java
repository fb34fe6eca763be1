/*
 * Background provider that returns null for every position.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;

public class CellViewNoBackgroundProvider implements CellViewBackgroundProvider {
    @Override
    public Drawable getBackground(int i) {
        return null;
    }
}
