/*
 * Orders views from the bottom up. Views are sorted by descending bottom edge (top plus height)
 * shifted by an optional per-control move offset, then by descending right edge, then by
 * descending left edge.
 */
package com.solrafen.snappii.comparators;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.ui.view.SView;

import java.util.Comparator;
import java.util.HashMap;

public class SnappiiViewComparatorDesc implements Comparator<SView> {
    private HashMap<String, Double> moveOffsets;

    /**
     * When this map is set, it must hold an offset for every control id being compared, because
     * each looked-up value is unboxed to a double.
     */
    public void setMoveOffsets(HashMap<String, Double> moveOffsets) {
        this.moveOffsets = moveOffsets;
    }

    @Override
    public int compare(SView ctl1, SView ctl2) {
        SnappiiFrame frame1 = ctl1.getFrame();
        SnappiiFrame frame2 = ctl2.getFrame();
        String id1 = ctl1.getControlId();
        String id2 = ctl2.getControlId();
        double move1 = (moveOffsets == null) ? 0.0 : moveOffsets.get(id1);
        double move2 = (moveOffsets == null) ? 0.0 : moveOffsets.get(id2);
        double value1 = frame1.getTop() + frame1.getHeight() + move1;
        double value2 = frame2.getTop() + frame2.getHeight() + move2;
        // The arguments are swapped to sort in descending order. For example, top 100, height 50
        // and move 20 give 170, which sorts before a view whose sum is 160.
        int d = Double.compare(value2, value1);

        if (d == 0) {
            value1 = frame1.getLeft() + frame1.getWidth();
            value2 = frame2.getLeft() + frame2.getWidth();
            d = Double.compare(value2, value1);
        }

        if (d == 0) {
            value1 = frame1.getLeft();
            value2 = frame2.getLeft();
            d = Double.compare(value2, value1);
        }
        return d;
    }
}
