/*
 * Orders views in reading order by their frames: top edge ascending, then left edge, then right
 * edge (left plus width).
 */
package com.solrafen.snappii.comparators;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.ui.view.SView;

import java.util.Comparator;

public class SnappiiViewComparatorAsc implements Comparator<SView> {
    @Override
    public int compare(SView ctl1, SView ctl2) {
        SnappiiFrame frame1 = ctl1.getFrame();
        SnappiiFrame frame2 = ctl2.getFrame();
        int d = Double.compare(frame1.getTop(), frame2.getTop());

        if (d == 0) {
            double value1 = frame1.getLeft();
            double value2 = frame2.getLeft();
            d = Double.compare(value1, value2);
        }

        // This is reached only when top and left are equal. For example, with left 5 and widths 20
        // and 30, the right edges are 25 and 35, so the narrower view comes first.
        if (d == 0) {
            double value1 = frame1.getLeft() + frame1.getWidth();
            double value2 = frame2.getLeft() + frame2.getWidth();
            d = Double.compare(value1, value2);
        }
        return d;
    }
}
