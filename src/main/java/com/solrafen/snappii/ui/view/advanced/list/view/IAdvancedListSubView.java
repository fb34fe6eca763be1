package com.solrafen.snappii.ui.view.advanced.list.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The view that shows the cells of an advanced list: a list, a grid or a gallery.
 */
public interface IAdvancedListSubView {

    void init();

    void setScrollChangedListener(ScrollChangedListener listener);

    boolean canExpand();

    RecyclerView.Adapter getCellViewAdapter();

    void setCellViewAdapter(RecyclerView.Adapter adapter);

    void scrollToPosition(int position, int offset);

    int getFirstVisiblePosition();

    void setEmptyView(View view);

    View getView();

    interface ScrollChangedListener {
        void scrollChanged(int firstVisiblePosition, int firstVisibleItemOffset, int lastVisiblePosition);
    }
}
