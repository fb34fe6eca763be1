/*
 * Lays out chart legend entries as a grid of inflated rows, each a color swatch beside a themed
 * label, and lets the user drag or fling through it when the content is larger than the view.
 * setLegendItems builds the children; onMeasure counts columns and rows, records each column's
 * widest child, fits those widths into the available width, remeasures every child at its fitted
 * column width and records each row's tallest child. onLayout then places children by index from
 * these arrays. The per-measure arrays are rebuilt lazily, so the column and row counts must be
 * set before they are first read. Touch input goes through a gesture detector into an
 * OverScroller, and computeScroll applies the scroller's position with scrollTo.
 */
package com.solrafen.snappii.ui.view.chart;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.List;

class SChartLegendView extends ViewGroup {
    /**
     * Pixel size of 4dp, applied as padding to every inflated legend row; it is static, so each
     * new instance overwrites the value shared by all instances.
     */
    private static int paddingDp;
    /**
     * Column widths actually used for the second measure pass and for layout, after the natural
     * widths are fitted into the available width.
     */
    public int[] calculateMeasurementsWidth;
    /**
     * Tallest child height per row, filled during the second measure pass and indexed by child
     * index / columnCount.
     */
    public int[] originalMeasurementsHeight;
    /**
     * Widest child width per column, filled during the first measure pass before any fitting.
     */
    public int[] originalMeasurementsWidth;
    /**
     * When false, onMeasure caps the width at a fifth of the display width; when true, the height
     * is capped at the first maxRowCount rows instead.
     */
    boolean hasCenter = false;
    private boolean needScroll = false;
    private int columnCount;
    private int rowCount;
    private int maxColumnCount;
    private int maxRowCount;
    private int columnSpec;
    private int rowSpec;
    private int mHeightMeasure;
    private int mWidthMeasure;
    private int screenHeight;
    private int screenWidth;
    /**
     * Current scroll offset, kept in step with the OverScroller in computeScroll and used as the
     * start point for each new scroll or fling.
     */
    private int scrollPositionX;
    private int scrollPositionY;
    private GestureDetectorCompat gestureDetector;
    private OverScroller overScroller;
    /**
     * Turns touch gestures into OverScroller moves; every handler returns true so the detector
     * keeps consuming the gesture.
     */
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {


        @Override
        public boolean onDown(MotionEvent e) {
            // Stopping any running fling on touch-down lets a finger halt the motion; returning
            // true makes onTouchEvent claim ACTION_DOWN so the rest of the gesture is delivered
            // here.
            overScroller.forceFinished(true);
            ViewCompat.postInvalidateOnAnimation(SChartLegendView.this);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
            overScroller.forceFinished(true);
            // Velocities are negated because content must move opposite to the finger, and the
            // fling is bounded to 0..getMaxHorizontal() and 0..getMaxVertical().
            overScroller.fling(scrollPositionX,
                    scrollPositionY,
                    (int) -vX, (int) -vY,
                    0, getMaxHorizontal(),
                    0, getMaxVertical());
            ViewCompat.postInvalidateOnAnimation(SChartLegendView.this);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            overScroller.forceFinished(true);
            distanceX = (int) distanceX;
            distanceY = (int) distanceY;
            // Clamps the step so the position stays within range; e.g. scrollPositionX 10 and
            // distanceX -25 give nextX -15, distanceX becomes -25 - (-15) = -10, and the view
            // stops exactly at 0.
            int nextX = (int) distanceX + scrollPositionX;
            int nextY = (int) distanceY + scrollPositionY;
            // modify if overscrolling
            if (nextX < 0) {
                distanceX -= nextX;

            } else if (nextX > getMaxHorizontal()) {
                distanceX -= (nextX - getMaxHorizontal());
            }
            if (nextY < 0) {
                distanceY -= nextY;

            } else if (nextY > getMaxVertical()) {
                distanceY -= (nextY - getMaxVertical());
            }
            // scroller with duration 0 will only set
            // finalX & finalY, finished will return true
            overScroller.startScroll(scrollPositionX, scrollPositionY,
                    (int) distanceX, (int) distanceY, 0);
            ViewCompat.postInvalidateOnAnimation(SChartLegendView.this);
            return true;
        }


    };

    /**
     * Both shorter constructors chain to the three-argument one, which falls back to the
     * chartLegendViewStyle theme attribute.
     */
    public SChartLegendView(Context context) {
        this(context, null);
    }

    public SChartLegendView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.chartLegendViewStyle);
    }

    public SChartLegendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        columnCount = 1;
        // MIN_VALUE marks the row count as not yet computed; calculateColumnAndRowCount must
        // replace it before getRowHeight allocates, since a negative array size would throw.
        rowCount = Integer.MIN_VALUE;
        maxColumnCount = 1;
        maxRowCount = 1;
        columnSpec = 0;
        rowSpec = 0;
        gestureDetector = new GestureDetectorCompat(getContext(), mGestureListener);
        overScroller = new OverScroller(getContext());
        setFocusable(true);
        setWillNotDraw(false); //will call onDraw

        paddingDp = Utils.getPixelsFromDp(getContext(), 4);
    }

    /**
     * Replaces all legend rows with one inflated row per item; an empty list returns early and
     * leaves the current rows in place.
     */
    public void setLegendItems(List<LegendItem> items) {
        if (items.isEmpty()) {
            return;
        }

        removeAllViews();
        final int selectableBackgroundResId =
                ViewUtils.getSelectableBackgroundResId(getContext());

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        for (LegendItem item : items) {
            LinearLayout legendView = (LinearLayout) layoutInflater
                    .inflate(R.layout.chart_legend_item, this, false);
            TextView valueView = (TextView) legendView.findViewById(R.id.legend_value);
            LinearLayout colorView = (LinearLayout) legendView.findViewById(R.id.legend_color);

            legendView.setGravity(Gravity.CENTER_VERTICAL);
            legendView.setBackgroundResource(selectableBackgroundResId);
            legendView.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);

            valueView.setTextColor(SnappiiApplication.getAppTheme().getListHeaderColor());
            valueView.setText(item.getLable());
            valueView.setTypeface(StylingUtils.getTypeFaceOneOf(SnappiiApplication.getAppTheme()
                    .getGlobalFont(), "Verdana"));
            colorView.setBackgroundColor(item.getColor());

            addView(legendView);
        }
    }

    /**
     * Draws a solid rounded rectangle with 6dp corners behind the legend in the given color.
     */
    public void setCustomBackground(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(Utils.getPixelsFromDp(getContext(), 6));

        ViewUtils.setBackgroundDrawable(this, shape);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Tell the parent not to intercept touch events when we have overflow
        if (needScroll) {
            final ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        //needed for scroll in nested scrollable parent view
        ViewUtils.processInnerScroll(this, ev);

        // The gesture detector gets first claim on every event; super only handles events the
        // detector does not consume.
        return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    /**
     * Called during drawing: while the scroller is still moving, its position is stored and
     * applied; once it has stopped, springBack pulls an out-of-range position back inside the
     * scroll bounds.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (overScroller.computeScrollOffset()) {
            scrollPositionX = overScroller.getCurrX();
            scrollPositionY = overScroller.getCurrY();
            scrollTo(scrollPositionX, scrollPositionY);
        } else {
            overScroller.springBack(scrollPositionX, scrollPositionY, 0, getMaxHorizontal(), 0,
                    getMaxVertical());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        screenWidth = getWidth();
        screenHeight = getHeight();

        needScroll = mHeightMeasure > screenWidth;
    }

    /**
     * Full content width, padding included, minus the visible width; the largest horizontal scroll
     * offset.
     */
    private int getMaxHorizontal() {
        return mWidthMeasure - screenWidth;
    }

    /**
     * Full content height minus the visible height; the largest vertical scroll offset.
     */
    private int getMaxVertical() {
        return mHeightMeasure - screenHeight;
    }

    /**
     * Visible height against full content height gives the vertical scrollbar its thumb size.
     */
    @Override
    protected int computeVerticalScrollExtent() {
        return screenHeight;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mHeightMeasure;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // All per-measure arrays are cleared first, so the lazy getters reallocate them with this
        // pass's column and row counts.
        invalidateValues();

        calculateColumnAndRowCount();
        if (!hasCenter) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Forces an AT_MOST spec of 20% of the display width; e.g. a 1080px display allows at
            // most 216px.
            widthSpec = MeasureSpec.makeMeasureSpec(2 * dm.widthPixels / 10, MeasureSpec.AT_MOST);
        }
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        int widthSpecSansPadding = adjust(widthSpec, -hPadding);
        int heightSpecSansPadding = adjust(heightSpec, -vPadding);

        // first pass records column widths, second pass row heights
        measureChildrenWithMargins(widthSpecSansPadding, heightSpecSansPadding, true);
        // Must follow the first pass, which fills the natural column widths that
        // getMaxWidthMeasure fits into calculateMeasurementsWidth for the second pass.
        int maxWidth = getMaxWidthMeasure(widthSpec);
        measureChildrenWithMargins(widthSpecSansPadding, heightSpecSansPadding, false);
        int maxHeight = calculateMaxRowHeight();

        mWidthMeasure = Math.max(maxWidth + hPadding, getSuggestedMinimumWidth());
        mHeightMeasure = Math.max(maxHeight + vPadding, getSuggestedMinimumHeight());
        // Sum of the first maxRowCount row heights, used to cap the measured height when hasCenter
        // is set; the full height stays in mHeightMeasure as the scroll range.
        int heightMaxMeasure = getMaxHeightView();
        int heightMeasure = hasCenter ? Math.min(heightMaxMeasure, mHeightMeasure) : mHeightMeasure;
        setMeasuredDimension(
                resolveSize(mWidthMeasure, widthSpec),
                resolveSize(heightMeasure, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingTop = getPaddingTop();
        int targetLeft = 0;

        for (int i = 0; i < getChildCount(); i++) {
            final View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;

            // Grid position comes from the child index, GONE children included, so a hidden child
            // keeps its cell.
            final int currentRow = i / columnCount;
            final int currentColumn = i % columnCount;

            if (currentColumn == 0) { // a new row has started; reset the current column position
                targetLeft = getPaddingLeft();
            } else { // between horizontal neighbors, displace the cell by width of preceding column
                // Each cell's left edge is the previous cell's left plus that column's fitted
                // width, not the child's measured width.
                targetLeft += getCalculateColumnWidth()[currentColumn - 1];
            }

            int heightIncludingMargins = getRowHeight()[currentRow];
            int width = c.getMeasuredWidth();

            // Every child in a row gets the full row height, so shorter rows of text stretch to
            // the row's tallest child.
            c.layout(targetLeft, paddingTop, targetLeft + width, paddingTop + heightIncludingMargins);

            // Move downward only after the last cell of the row has been placed.
            if (currentColumn == columnCount - 1) {
                paddingTop += heightIncludingMargins;
            }
        }
    }

    /**
     * Shifts the spec's size by delta while keeping its mode; e.g. AT_MOST 200 with delta -16
     * gives AT_MOST 184.
     */
    static int adjust(int measureSpec, int delta) {
        return MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(measureSpec + delta),
                MeasureSpec.getMode(measureSpec));
    }

    /**
     * The first pass measures against the parent spec to find natural widths; the second measures
     * every child at exactly its fitted column width, so row heights reflect any text wrapping
     * that width causes.
     */
    private void measureChildrenWithMargins(int widthSpec, int heightSpec, boolean firstPass) {
        final int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;

            final int columnIndex = i % columnCount;
            LayoutParams lp = c.getLayoutParams();

            if (firstPass) {
                measureChildWithMargins2(c, widthSpec, heightSpec, lp.width, lp.height);

                // Record the max cell widths
                final int colSpec = getMeasurementIncludingMargin(c, true);
                recordMaxColumnWidth(columnIndex, colSpec); // Spec includes margins
            } else {
                int currentIndex = i / columnCount;
                final int sizeColumn = calculateMeasurementsWidth[columnIndex];
                measureChildWithMargins2(c,
                        MeasureSpec.makeMeasureSpec(sizeColumn, MeasureSpec.EXACTLY),
                        heightSpec, sizeColumn, lp.height);

                // Record the max cell heights
                final int rowSpec = getMeasurementIncludingMargin(c, false);
                recordMaxRowHeight(currentIndex, rowSpec);// Spec includes margins
            }
        }
    }

    /**
     * The margin value is passed as padding to getChildMeasureSpec; rowSpec and columnSpec stay 0
     * in this class, so nothing is subtracted.
     */
    private void measureChildWithMargins2(View child, int parentHSpec, int parentVSpec,
            int childW, int childH) {
        final int childHSpec = getChildMeasureSpec(parentHSpec, getMargin(true), childW);
        final int childVSpec = getChildMeasureSpec(parentVSpec, getMargin(false), childH);
        child.measure(childHSpec, childVSpec);
    }

    /**
     * Columns are the smaller of the child count and maxColumnCount, and rows round up; e.g. 7
     * children with max 3 give 3 columns and 3 rows. With zero columns the grid falls back to 1 by
     * 1.
     */
    private void calculateColumnAndRowCount() {
        final int childCount = getChildCount();
        columnCount = (childCount < maxColumnCount) ? childCount : maxColumnCount;
        if (columnCount != 0) {
            final int remainder = childCount % columnCount;
            final int divide = childCount / columnCount;
            rowCount = (remainder > 0) ? divide + 1 : divide;
        } else {
            columnCount = 1;
            rowCount = 1;
        }
    }

    /**
     * Picks the allowed range per mode: UNSPECIFIED keeps natural widths, AT_MOST fits into the
     * spec size only when wider, and EXACTLY redistributes unless the natural total equals the
     * size exactly.
     */
    private int getMaxWidthMeasure(int widthSpec) {
        int maxWidth = calculateMaxColumnWidth();
        int widthMode = MeasureSpec.getMode(widthSpec);
        final int width = MeasureSpec.getSize(widthSpec);
        switch (widthMode) {
            case MeasureSpec.UNSPECIFIED:
                return getMeasure(0, maxWidth);
            case MeasureSpec.AT_MOST:
                return getMeasure(0, width);
            case MeasureSpec.EXACTLY:
                return getMeasure(width, width);
            default:
                return 0;
        }
    }

    private void copyMeasurementsWidthArray() {
        calculateMeasurementsWidth = originalMeasurementsWidth.clone();
    }

    /**
     * Natural widths are copied unchanged when their total lies in min..max; otherwise they are
     * refitted to max. Either way, the result is the sum of the fitted widths.
     */
    private int getMeasure(int min, int max) {
        final int count = calculateMaxColumnWidth();
        if (count >= min && count <= max) {
            copyMeasurementsWidthArray();
        } else {
            recalculateMaxColumnWidth(max);
        }

        return getCalculateWidth();
    }

    /**
     * Columns narrower than an equal share keep their width, and wider ones split what is left;
     * e.g. max 300, 3 columns, widths 60, 150, 200: share 100, 60 stays, (300 - 60) / 2 = 120 for
     * the other two, total 300.
     */
    private void recalculateMaxColumnWidth(int max) {
        int sizeMax = max / columnCount;
        int countLess = 0;
        int sizeLess = 0;

        for (int j = 0; j < originalMeasurementsWidth.length; j++) {
            if (originalMeasurementsWidth[j] < sizeMax) {
                getCalculateColumnWidth()[j] = originalMeasurementsWidth[j];
                sizeLess = sizeLess + getCalculateColumnWidth()[j];
                countLess++;
            }
        }
        // only used when at least one column is wider than sizeMax
        int newWidthColumn = columnCount > countLess ? (max - sizeLess) / (columnCount - countLess) : 0;

        for (int j = 0; j < originalMeasurementsWidth.length; j++) {
            if (originalMeasurementsWidth[j] > sizeMax) {
                getCalculateColumnWidth()[j] = newWidthColumn;
            }
        }
    }

    /**
     * Sums the fitted column widths; it relies on the array holding at least one column.
     */
    private int getCalculateWidth() {
        int width = calculateMeasurementsWidth[0];
        for (int i = 1; i < calculateMeasurementsWidth.length; i++) {
            width += calculateMeasurementsWidth[i];

        }

        return width;
    }

    /**
     * Total of all row heights; reading index 0 through getRowHeight allocates the array when no
     * row was recorded.
     */
    private int calculateMaxRowHeight() {
        int height = getRowHeight()[0];
        for (int i = 1; i < originalMeasurementsHeight.length; i++) {
            height += originalMeasurementsHeight[i];
        }
        return height;
    }

    /**
     * Total of the natural column widths, allocating the array through getColumnWidth when empty.
     */
    public int calculateMaxColumnWidth() {
        int width = getColumnWidth()[0];
        for (int i = 1; i < originalMeasurementsWidth.length; i++) {
            width += originalMeasurementsWidth[i];
        }
        return width;
    }

    /**
     * Keeps the tallest height seen so far for the row.
     */
    private void recordMaxRowHeight(int currentIndex, int spec) {
        final int result = getRowHeight()[currentIndex];
        getRowHeight()[currentIndex] = Math.max(result, spec);
    }

    private void recordMaxColumnWidth(int col, int size) {
        final int result = getColumnWidth()[col];
        getColumnWidth()[col] = Math.max(result, size);
    }

    /**
     * GONE children contribute nothing to a column or row size.
     */
    final int getMeasurementIncludingMargin(View c, boolean horizontal) {
        if (c.getVisibility() == GONE) {
            return 0;
        }
        return getMeasurement(c, horizontal) + getMargin(horizontal);
    }

    private int getMeasurement(View c, boolean horizontal) {
        return horizontal ? c.getMeasuredWidth() : c.getMeasuredHeight();
    }

    private int getMargin(boolean horizontal) {
        return horizontal ? rowSpec : columnSpec;
    }

    /**
     * The three lazy getters size their arrays from the counts current at first call, which is why
     * invalidateValues nulls them at the start of each measure.
     */
    public int[] getRowHeight() {
        if (originalMeasurementsHeight == null) {
            originalMeasurementsHeight = new int[rowCount];
        }
        return originalMeasurementsHeight;
    }

    public int[] getColumnWidth() {
        if (originalMeasurementsWidth == null) {
            originalMeasurementsWidth = new int[columnCount];
        }
        return originalMeasurementsWidth;
    }

    public int[] getCalculateColumnWidth() {
        if (calculateMeasurementsWidth == null) {
            calculateMeasurementsWidth = new int[columnCount];
        }
        return calculateMeasurementsWidth;
    }

    private void invalidateValues() {
        needScroll = false;
        originalMeasurementsHeight = null;
        originalMeasurementsWidth = null;
        calculateMeasurementsWidth = null;
        rowCount = Integer.MIN_VALUE;
    }

    /**
     * The counts take effect on the next measure; maxColumnCount bounds the grid width in cells,
     * and maxRowCount bounds how many rows count toward the capped height.
     */
    public void setMaxColumnCount(int x) {
        maxColumnCount = x;
    }

    public void setMaxRowCount(int x) {
        maxRowCount = x;
    }

    public void setHasCenter(boolean hasCenter) {
        this.hasCenter = hasCenter;
    }

    /**
     * Stops at the real row count, so a maxRowCount larger than the grid just sums every row; e.g.
     * maxRowCount 2 with rows 30, 30, 30 gives 60.
     */
    private int getMaxHeightView() {
        int heightView = 0;
        int count = 0;
        for (int i = 0; i < maxRowCount; i++) {
            if (i < originalMeasurementsHeight.length) {
                count = count + originalMeasurementsHeight[i];
            }
        }

        heightView = count;
        return heightView;
    }

    /**
     * One legend entry: the swatch color and the label text that setLegendItems shows.
     */
    public static class LegendItem {

        private int color;
        private String lable;

        public LegendItem(int color, String lable) {
            this.color = color;
            this.lable = lable;
        }

        public int getColor() {
            return color;
        }

        public String getLable() {
            return lable;
        }
    }
}
