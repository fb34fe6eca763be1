/*
 * Ties a row of tab views to a ViewPager. setViewPager moves the page change listener to the new
 * pager and rebuilds the tabs, one per adapter page. During scrolling, the listener hands the
 * position and offset to the inner TabStrip, which draws the indicator and dividers, and scrolls
 * the row to keep the tab centred. Colours come only from the TabColorizer, so with none set,
 * nothing is drawn.
 */
package com.solrafen.snappii.ui.view.MultiTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one a page of a {@link ViewPager}: a tab click shows its page, and the tab of the
 * shown page is selected and underlined by an indicator that follows the pager's scrolling.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * Makes the view for one tab; when set, update uses it in place of the default title TextView.
     */
    public interface TabProvider {
        View createTabView(ViewGroup container, int position, PagerAdapter pagerAdapter);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private TabProvider tabProvider;
    /**
     * A single listener instance, so it can be removed from the old pager when another pager is
     * set.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Called repeatedly during a swipe with the left page and the fraction toward the
            // next, so the indicator and scroll follow the finger.
            tabStrip.setSelection(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.tabColorizer = tabColorizer;
        tabStrip.invalidate();
    }

    public void setSelectedIndicatorThickness(int thickness) {
        tabStrip.indicatorThickness = thickness;
        tabStrip.invalidate();
    }

    public void setCustomTabView(TabProvider tabProvider) {
        this.tabProvider = tabProvider;
    }

    public void setViewPager(ViewPager viewPager) {
        // The listener is detached from the previous pager so that pager no longer moves these
        // tabs.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
        }
        update();
    }

    /**
     * Makes the tabs again from the pager's pages.
     */
    public void update() {
        // Old tabs are removed first, so with no pager or adapter the row is left empty.
        tabStrip.removeAllViews();
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The custom provider gets the strip as its container; the returned view is added to
            // the strip here.
            View tabView = tabProvider != null ? tabProvider.createTabView(tabStrip, i, adapter) : createDefaultTabView(adapter, i);
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click only moves the pager; the selection follows through the listener.
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // Marks the pager's current page, since the rebuilt tabs start unselected.
        selectTab(viewPager.getCurrentItem());
    }

    private View createDefaultTabView(PagerAdapter adapter, int position) {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setText(adapter.getPageTitle(position));
        return textView;
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        tabStrip.setSelection(position, 0f);
        scrollToTab(position, 0f);
    }

    private void scrollToTab(int position, float positionOffset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        int offset = (int) (positionOffset * tab.getWidth());
        // Scrolls so the tab, moved by its share of the swipe, is centred: left 200, width 100,
        // view width 400 and offset 0.5 give 200 + 50 − 150 = 100.
        scrollTo(tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2, 0);
    }

    /**
     * Holds the tab views and paints the indicator and dividers; its selection and offset are set
     * by the outer class.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private TabColorizer tabColorizer;
        private int indicatorThickness;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns drawing back on.
            setWillNotDraw(false);
        }

        void setSelection(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            View selected = getChildAt(selectedPosition);
            if (selected != null && tabColorizer != null) {
                int left = selected.getLeft();
                int right = selected.getRight();
                View next = getChildAt(selectedPosition + 1);
                if (selectionOffset > 0f && next != null) {
                    // Mid-swipe, the indicator blends linearly toward the next tab: offset 0.25
                    // from left 0 toward left 100 gives 25.
                    left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                    right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
                }
                paint.setColor(tabColorizer.getIndicatorColor(selectedPosition));
                // The indicator is indicatorThickness tall at the bottom edge; the thickness stays
                // 0 until set, so nothing shows before then.
                canvas.drawRect(left, height - indicatorThickness, right, height, paint);
            }
            if (tabColorizer != null) {
                // One-pixel dividers sit at the right edge of every tab except the last.
                for (int i = 0; i < getChildCount() - 1; i++) {
                    View child = getChildAt(i);
                    paint.setColor(tabColorizer.getDividerColor(i));
                    canvas.drawRect(child.getRight() - 1, 0, child.getRight(), height, paint);
                }
            }
            // Tab views are drawn after this, on top of the indicator and dividers.
            super.onDraw(canvas);
        }
    }
}
