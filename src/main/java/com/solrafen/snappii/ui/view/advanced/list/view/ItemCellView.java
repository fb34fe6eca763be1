package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.solrafen.snappii.ui.SnappiiContext;

/**
 * The root view of a list cell: as wide and high as the app definition's cell size, scaled to the screen
 * (a size not given follows the parent).
 */
public class ItemCellView extends FrameLayout {

    private int cellViewWidth;
    private int cellViewHeight;

    public ItemCellView(Context context) {
        super(context);
    }

    public ItemCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCellViewWidth(int cellViewWidth) {
        this.cellViewWidth = cellViewWidth;
        requestLayout();
    }

    public void setCellViewHeight(int cellViewHeight) {
        this.cellViewHeight = cellViewHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double scale = ((SnappiiContext) getContext()).getSnappiiResources().getScale();
        if (cellViewWidth > 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) Math.round(cellViewWidth * scale), MeasureSpec.EXACTLY);
        }
        if (cellViewHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) Math.round(cellViewHeight * scale), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
