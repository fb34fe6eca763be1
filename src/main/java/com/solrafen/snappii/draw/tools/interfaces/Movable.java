/*
 * A selectable tool that can also be moved by an offset and scaled by a factor.
 */
package com.solrafen.snappii.draw.tools.interfaces;

import android.graphics.Point;

public interface Movable extends SelectableTool {

    Point move(Point offset);

    float scale(float scaleFactor);
}
