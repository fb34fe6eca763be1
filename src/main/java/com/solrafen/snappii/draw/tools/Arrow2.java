/*
 * Adds an arrowhead at both ends of the path. arrowPath is rotated by angle at lastPoint, and by
 * angle minus 180 at firstPoint, so the second head faces the opposite way.
 */
package com.solrafen.snappii.draw.tools;

import android.graphics.Matrix;

public class Arrow2 extends Arrow1 {
    @Override
    public void drawArrow(float angle) {
        Matrix matrix = new Matrix();

        if (lastPoint != null) {

            matrix.setRotate(angle);
            matrix.postTranslate(lastPoint.x, lastPoint.y);
            currentPath.addPath(arrowPath, matrix);
        }
        matrix.reset();


        if (firstPoint != null) {
            matrix.setRotate(angle-180);
            matrix.postTranslate(firstPoint.x, firstPoint.y);
            currentPath.addPath(arrowPath, matrix);
        }
    }
}
