/*
 * Tints a drawable through DrawableCompat so that tint lists also work on older platform versions.
 */
package com.solrafen.snappii.imageloader;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

public final class Tinter {

    private Tinter() {
    }

    public static Drawable tint(Drawable drawable, ColorStateList tint) {
        // mutate first so that the tint does not reach other drawables that share this one's
        // constant state; callers must use the returned wrapper.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, tint);
        return wrapped;
    }
}
