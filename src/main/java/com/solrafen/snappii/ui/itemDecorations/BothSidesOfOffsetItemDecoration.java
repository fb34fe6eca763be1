package com.solrafen.snappii.ui.itemDecorations;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same offset on both sides of every item along the list and at both of its ends, so the space between
 * items equals the space at the edges; the first {@code spanCount} items form the first line.
 */
public class BothSidesOfOffsetItemDecoration extends RecyclerView.ItemDecoration {
    private final int offset;
    private final int spanCount;

    public BothSidesOfOffsetItemDecoration(int offset, int spanCount) {
        this.offset = offset;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        boolean firstLine = position >= 0 && position < spanCount;
        boolean horizontal = parent.getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == LinearLayoutManager.HORIZONTAL;
        if (horizontal) {
            outRect.set(firstLine ? offset : 0, offset, offset, offset);
        } else {
            outRect.set(offset, firstLine ? offset : 0, offset, offset);
        }
    }
}
