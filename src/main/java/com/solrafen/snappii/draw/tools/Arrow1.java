package com.solrafen.snappii.draw.tools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;

import com.solrafen.snappii.draw.tools.interfaces.DrawTool;

import java.util.List;

public class Arrow1 extends LineTool implements DrawTool {
    protected Path arrowPath;
    private float angle;

    @Override
    public void init() {
        super.init();
        arrowPath = new Path();
        arrowPath.moveTo(-50, 50);
        arrowPath.lineTo(0, 0);
        arrowPath.lineTo(50, 50);
    }

    @Override
    void drawToCurrentPath(Path currentPath, Canvas canvas) {
        super.drawToCurrentPath(currentPath, canvas);
        drawArrow(angle);

    }


    @Override
    public void progress(List<Point> points) {
        super.progress(points);
        angle = 180 - angleOf(firstPoint, lastPoint) + 270;
    }

    public void drawArrow(float angle) {
        if (lastPoint != null) {
            Matrix matrix = new Matrix();
            matrix.setRotate(angle);
            matrix.postTranslate(lastPoint.x, lastPoint.y);
            currentPath.addPath(arrowPath, matrix);
        }
    }


    public static float angleOf(Point p1, Point p2) {
        // NOTE: Remember that most math has the Y axis as positive above the X.
        // However, for screens we have Y as positive below. For this reason,
        // the Y values are inverted to get the expected results.
        final float deltaY = (p1.y - p2.y);
        final float deltaX = (p2.x - p1.x);
        final float result = (float) (Math.toDegrees(Math.atan2(deltaY, deltaX)));
        return (result < 0) ? (360f + result) : result;
    }

}
