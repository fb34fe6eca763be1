/*
 * Horizontal strip for the split-screen gallery. The align flag picks centre mode, where a
 * LayoutManager pads both sides so the first and last items can also sit centred, and each snapped
 * item is reported to SelectItemListener. Otherwise left mode uses the plain smooth-scroll manager
 * and sends no selection. The item width must be set before init. In centre mode, item removals or
 * updates make the manager notify this view, which posts a realignment.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.solrafen.snappii.ui.SnappiiContext;

class SGallerySplitScreenSubView extends SGalleryHorizontalSubView implements InvalidateItemsListener {
    /**
     * -1 means not yet set; init rejects any negative value.
     */
    private int itemWidth = -1;
    private SelectItemListener selectItemListener;

    public SGallerySplitScreenSubView(Context context, boolean align, SelectItemListener selectItemListener) {
        super(context);
        this.selectItemListener = selectItemListener;
        this.alignment = align ? Alignment.ALIGN_CENTER : Alignment.ALIGN_LEFT;
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        // The manager gets the item width as it is at creation, so calling setItemWidth after init
        // does not reach it.
        return Alignment.ALIGN_CENTER.equals(alignment)
                ? new LayoutManager(getContext(), itemWidth, this)
                : new SmoothScrollLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public void init() {
        if (itemWidth < 0) {
            throw new IllegalStateException("Item width is not specified.");
        }
        super.init();
    }

    @Override
    public void notifyInvalidated() {
        // Posted so that the realignment measures children after the layout that applies the
        // adapter change.
        post(new Runnable() {
            @Override
            public void run() {
                SGallerySplitScreenSubView.this.alignElements();
            }
        });
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    @Override
    protected void onScrollToPositionFinished(int pos) {
        super.onScrollToPositionFinished(pos);
        // Only centre mode reports selections. The position is not range-checked here; the
        // listener has to check it.
        if (selectItemListener != null && Alignment.ALIGN_CENTER.equals(alignment)) {
            selectItemListener.itemSelected(pos);
        }
    }

    protected class LayoutManager extends SmoothScrollLayoutManager {

        private int itemWidth;
        private InvalidateItemsListener listener;

        public LayoutManager(Context context, int itemWidth, InvalidateItemsListener listener) {
            super(context, LinearLayoutManager.HORIZONTAL, false);
            this.itemWidth = itemWidth;
            this.listener = listener;
        }

        @Override
        public int getPaddingLeft() {
            // The context must be a SnappiiContext. With a width of 1080, an item width of 200 and
            // a scale of 3, the padding is 540 - 300 = 240, so a 600 px item spans 240..840,
            // centred.
            double scale = ((SnappiiContext) SGallerySplitScreenSubView.this.getContext()).getSnappiiResources().getScale();
            return (int) Math.round((double)getWidth() / 2 - itemWidth * scale / 2);
        }

        @Override
        public int getPaddingRight() {
            // Equal padding on both sides lets the last item centre just as the first one does.
            return getPaddingLeft();
        }

        @Override
        public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
            // The default handling runs first, so the posted realignment sees the updated item
            // set.
            super.onItemsRemoved(recyclerView, positionStart, itemCount);
            listener.notifyInvalidated();
        }

        @Override
        public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
            super.onItemsUpdated(recyclerView, positionStart, itemCount);
            listener.notifyInvalidated();
        }
    }

    public interface SelectItemListener {
        void itemSelected(int position);
    }
}
