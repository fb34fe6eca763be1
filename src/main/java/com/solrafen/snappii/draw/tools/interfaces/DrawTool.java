/*
 * Contract of a drawing tool: methods for a gesture's start, progress, stop and cancel, for
 * painting on a canvas, and for two flags.
 */
package com.solrafen.snappii.draw.tools.interfaces;

import android.graphics.Canvas;
import android.graphics.Point;

import java.util.List;

public interface DrawTool {

    void start(Point point);

    void progress(List<Point> points);

    void stop();

    void cancel();

    void draw(Canvas canvas);

    boolean shouldDraw();

    boolean saveInHistory();
}
