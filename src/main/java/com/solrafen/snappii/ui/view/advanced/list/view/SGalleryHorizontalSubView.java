/*
 * Horizontal gallery strip that snaps after each scroll. When scrolling goes idle, alignElements
 * walks the attached children from right to left and picks a target by alignment mode. In centre
 * mode the target is the child that crosses the centre line. In left mode it is the last item once
 * it is fully in view, or otherwise the child that crosses the left edge or the child after it,
 * whichever shows more. scrollToAlign starts a smooth scroll that snaps the target to the start
 * edge, and then calls onScrollToPositionFinished at once, not when the scroll ends.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

class SGalleryHorizontalSubView extends SAdvancedListSubViewBase {

    /**
     * Left mode by default; a subclass can change it in its constructor, before init creates the
     * layout manager.
     */
    protected Alignment alignment = Alignment.ALIGN_LEFT;

    public SGalleryHorizontalSubView(Context context) {
        super(context);
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        return new SmoothScrollLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            alignElements();
        }
    }

    protected void alignElements() {
        if (getAdapter() == null) {
            return;
        }

        // The index of the last item: 10 items give 9.
        final int count = getAdapter().getItemCount() - 1;
        final float beginX = getX();
        final float endX = getWidth();
        // With the view at x 0 and 1080 px wide, centerX is 540.
        final float centerX = beginX + getWidth() / 2f;

        // getVisibleItemCount is the attached-child count, so i runs over every attached child
        // from right to left.
        for (int i = getVisibleItemCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            // Children without a layout position, such as views being removed, are skipped.
            if (child == null || !isVisibleItem(child)) {
                continue;
            }
            float startX = child.getLeft();
            float finishX = child.getRight();
            int pos = getChildAdapterPosition(child);

            if (Alignment.ALIGN_CENTER.equals(alignment)) {
                // Centre mode: a child spanning 400 to 700 contains 540 and becomes the target.
                if (startX <= centerX && finishX >= centerX) {
                    scrollToAlign(pos);
                    break;
                }
            } else if (Alignment.ALIGN_LEFT.equals(alignment)) {
                // The last item, once its right edge is within the width (for example 1000 ≤
                // 1080), becomes the target, so the end of the list is not pulled left past its
                // last item.
                if (pos == count && finishX <= endX) {
                    scrollToAlign(pos);
                    break;
                } else if (startX <= 0f && finishX > 0f) {
                    // The visible part (finishX) is compared with the part hidden past the left
                    // edge (|startX|). For example, -100..300 keeps this item, while -300..100
                    // moves on to the next one.
                    if (Math.abs(finishX) > Math.abs(startX)) {
                        scrollToAlign(pos);
                        break;
                    } else {
                        pos += 1;
                        scrollToAlign(pos);
                        break;
                    }
                }
            }
        }
    }

    /**
     * @param child item view
     * @return is actual item in recycler
     */
    public boolean isVisibleItem(View child) {
        // NO_POSITION marks a view that no longer holds an adapter item.
        return ((RecyclerView.LayoutParams) child.getLayoutParams()).getViewLayoutPosition() != RecyclerView.NO_POSITION;
    }

    private void scrollToAlign(int pos) {
        // This goes to SmoothScrollLayoutManager.smoothScrollToPosition, which builds the custom
        // scroller below.
        smoothScrollToPosition(pos);

        // Called right after the scroll starts, so subclasses see the target position before the
        // animation ends.
        onScrollToPositionFinished(pos);
    }

    @Override
    public boolean canExpand() {
        return false;
    }

    protected void onScrollToPositionFinished(int pos) {

    }

    protected class SmoothScrollLayoutManager extends LinearLayoutManager {


        public SmoothScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

                // 500 ms per inch: at 480 dpi each pixel takes about 1.04 ms, so a 480 px scroll
                // takes about half a second.
                private static final float MILLISECONDS_PER_INCH = 500f;

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                }

                @Override
                protected int getHorizontalSnapPreference() {
                    // SNAP_TO_START lines the target's left edge up with the layout manager's left
                    // padding. A subclass that overrides the padding therefore moves the snap
                    // point.
                    return SNAP_TO_START;
                }

                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    // The direction toward the target comes from the enclosing manager, which
                    // knows the current layout.
                    return SmoothScrollLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }
            };

            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }

    /**
     * CENTRE snaps the item under the middle; LEFT snaps items to the start edge.
     */
    protected enum Alignment {
        ALIGN_CENTER, ALIGN_LEFT
    }

}
