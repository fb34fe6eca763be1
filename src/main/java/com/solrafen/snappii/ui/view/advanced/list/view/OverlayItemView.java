package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Lies over a list cell while rows are chosen or edited, holding the check box and the edit and delete
 * buttons; highlighted, it dims the cell under it.
 */
public class OverlayItemView extends FrameLayout {

    private static final int HIGHLIGHT_COLOR = 0x66000000;

    private boolean highlight;

    public OverlayItemView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public OverlayItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (highlight) {
            canvas.drawColor(HIGHLIGHT_COLOR);
        }
    }
}
