/*
 * Lays tab views out in one horizontal row, giving every visible tab the same width: the
 * container's width shared among them, clamped between a minimum and a maximum, with the row
 * centered. onMeasure works out that width and a left offset, and onLayout places the children
 * from that offset using their measured widths, so layout depends on the most recent measure pass.
 * Through the TabsContainer methods it creates, adds, counts, fetches and removes tab views.
 */
package com.solrafen.snappii.ui.applayouts.BottomNavigationBar;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.snappii_corp.task_manager.R;

final class FixedTabContainer extends ViewGroup implements TabsContainer {

    private final int minTabWidth;
    private final int maxTabWidth;

    /**
     * Left offset that centers the row; written by onMeasure and read by onLayout, and left at its
     * previous value when onMeasure returns early.
     */
    private int padding = 0;

    FixedTabContainer(Context context) {
        super(context);

        Resources res = getResources();
        this.maxTabWidth = res.getDimensionPixelSize(R.dimen.nav_bottom_fixed_max_width);
        this.minTabWidth = res.getDimensionPixelSize(R.dimen.nav_bottom_fixed_min_width);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int height = b - t;
        int extraXPadding = padding;
        // Children go left to right from the offset, each at full height; GONE children are
        // skipped and take up no space.
        int x = extraXPadding;

        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child != null && child.getVisibility() != GONE) {
                int w = child.getMeasuredWidth();
                setChildFrame(child, x, 0, w, height);
                x += w;
            }
        }
    }

    private void setChildFrame(View child, int left, int top, int width, int height) {
        child.layout(left, top, left + width, top + height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int tabWidth = 0;
        final int count = getChildCount();
        final int measuredWidth = getMeasuredWidth();
        if (count != 0 && measuredWidth != 0) {

            // First check... how many children are visible
            int visibleCount = 0;
            for (int i = 0; i < count; i++) {
                if (getChildAt(i).getVisibility() != GONE) {
                    visibleCount++;
                }
            }

            if (visibleCount == 0) {
                // If we don't have any visible children now, we can bail
                return;
            }

            // Example: width 1080 with 4 visible tabs gives 270 each; if the maximum were 200, the
            // row would be 800 wide and padding (1080 - 800) / 2 = 140. When the minimum applies,
            // the row can be wider than the container and padding becomes negative.
            tabWidth = measuredWidth / visibleCount;
            if (tabWidth <= 0) {
                // If the result from this width is 0, we exit early
                return;
            }
            if (tabWidth < minTabWidth) {
                tabWidth = minTabWidth;
            } else if (tabWidth > maxTabWidth) {
                tabWidth = maxTabWidth;
            }
            padding = (measuredWidth - (tabWidth * visibleCount)) / 2;

            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    final LayoutParams lp = child.getLayoutParams();
                    // Each child is measured at exactly the shared width and keeps the parent's
                    // height spec, so onLayout can read that width back from getMeasuredWidth.
                    lp.width = tabWidth;
                    child.measure(MeasureSpec.makeMeasureSpec(tabWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
            }
        }

    }

    @Override
    public void addTabView(BottomNavigationBar.Tab tab, OnClickListener onClickListener, boolean isSelected, int position) {
        final View tabView = createTabView(tab, onClickListener);
        // BottomNavigationBar passes -1, which ViewGroup treats as appending the view at the end.
        addView(tabView, position, createLayoutParamsForTabs());
        if (isSelected) {
            tabView.setSelected(true);
        }
    }

    @Override
    public int getChildViewCount() {
        return getChildCount();
    }

    @Override
    public View getChildViewAt(int position) {
        return getChildAt(position);
    }

    @Override
    public void removeViewAt(int position) {
        super.removeViewAt(position);
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
    }

    private View createTabView(BottomNavigationBar.Tab tab, OnClickListener onClickListener) {
        final FixedTabView tabView = new FixedTabView(getContext(), tab);
        tabView.setFocusable(true);
        tabView.setOnClickListener(onClickListener);
        return tabView;
    }

    private ViewGroup.LayoutParams createLayoutParamsForTabs() {
        // The width is overwritten by onMeasure; only the full-height setting stays in effect.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup getView() {
        return this;
    }
}
