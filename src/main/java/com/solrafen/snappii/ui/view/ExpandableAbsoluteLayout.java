/*
 * Lays out SView children at absolute positions taken from their frames, and shifts them
 * vertically on each measure pass. moveOffsets holds a vertical shift per control id, and
 * onMeasure rebuilds it from empty each time. Views are sorted and measured by their sizeSpec,
 * then pushed down by the height change of earlier views that grew or shrank. When movable views
 * exist, intersection maps are rebuilt on the same pass and used to pull views up over gaps left
 * by movable views that are GONE. setLayoutParams then turns frame top plus offset into each
 * unpinned child's y, and onLayout places children at padding plus x and y.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.comparators.SnappiiViewComparatorAsc;
import com.solrafen.snappii.comparators.SnappiiViewComparatorDesc;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.ui.SnappiiContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Children must be SView instances carrying this class's LayoutParams, because getFrame and the
 * measure passes cast to both.
 */
public class ExpandableAbsoluteLayout extends ViewGroup {

    /**
     * All-zero frame, used for fill-all children and whenever no scaled frame can be obtained.
     */
    private static final SnappiiFrame DEFAULT_SNAPPII_FRAME = new SnappiiFrame(0.0, 0.0, 0.0, 0.0);
    /**
     * Both comparators are static, so every instance of the layout shares them.
     */
    private static SnappiiViewComparatorAsc sComparator = new SnappiiViewComparatorAsc();
    /**
     * setMoveOffsets is called on it before each descending sort, pointing it at the sorting
     * instance's offset map.
     */
    private static SnappiiViewComparatorDesc comparatorDesc = new SnappiiViewComparatorDesc();
    // The maximum height for expanded views
    private int maxFrameSize = 2960;
    //3dp for approximation
    private int deltaPx;

    //offset for all views
    private HashMap<String, Double> moveOffsets = new HashMap<String, Double>();
    //treeset of movable views
    private Set<SView> moveControlSet = new TreeSet<SView>(sComparator);
    //all views
    private List<SView> views = new ArrayList<SView>();
    //views that partly intersect each view
    private HashMap<String, List<SView>> intersect = new HashMap<String, List<SView>>();
    //views, that may be included inside hidden
    private HashMap<String, List<SView>> childViews = new HashMap<String, List<SView>>();
    //views inside which each view lies
    private HashMap<String, List<SView>> parentViews = new HashMap<String, List<SView>>();

    public ExpandableAbsoluteLayout(Context context) {
        super(context);
        init();
    }

    public ExpandableAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor; the screen height in pixels replaces the initial maxFrameSize,
     * so 2960 only holds until then.
     */
    private void init() {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        maxFrameSize = displayMetrics.heightPixels;
        // applyDimension returns a float that the cast truncates, e.g. 3dp at density 2.75 is 8.25
        // and becomes 8 px.
        deltaPx =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, displayMetrics);
    }

    /**
     * Classifies every ordered pair of views by vertical overlap and horizontal containment. N
     * goes to V's child list when it starts strictly below V's top, ends at or above V's frame
     * bottom, and fits between V's left and right edges. When V lies inside N that way, N goes to
     * V's parent list. Any other overlap goes to V's intersect list. A view is never compared with
     * itself. A parent entry needs the same tests as the matching child entry, so N in V's parent
     * list implies V in N's child list.
     */
    private void buildIntersectViewsMap() {
        //each view
        for (int i = 0; i < views.size(); i++) {
            SView view = views.get(i);
            List<SView> intersectViews = new LinkedList<SView>();
            List<SView> childViews = new LinkedList<SView>();
            List<SView> parentViews = new LinkedList<SView>();
            //each view for comparing with another
            for (int j = 0; j < views.size(); j++) {
                SView nestedView = views.get(j);
                if (i == j) {
                    continue;
                }
                //3 situations, covers all cases
                switch (getIntersectByHeight(view, nestedView)) {
                    // Example: V spans 0..100 and N 20..80 by top and frame bottom, so N is FULLY
                    // inside by height; it becomes V's child only if its frame also fits between
                    // V's left and right edges.
                    case FULLY: {
                        //the whole view may be hidden
                        if (isAreInsideByWidth(view, nestedView)) {
                            childViews.add(nestedView);
                        } else {
                            intersectViews.add(nestedView);
                        }
                        break;
                    }
                    case PART: {
                        //the part of view may be hidden that is inside view
                        if (isAreInsideByWidth(nestedView, view)
                                && TypeIntersect.FULLY.equals(getIntersectByHeight(nestedView, view))) {
                            parentViews.add(nestedView);
                        } else {
                            intersectViews.add(nestedView);
                        }
                        break;
                    }
                    //there is no intersect
                    case NOT:
                    default:
                        break;
                }
            }
            // Entries are keyed by control id, so views sharing an id overwrite each other's
            // lists.
            this.intersect.put(view.getControlId(), intersectViews);
            this.childViews.put(view.getControlId(), childViews);
            this.parentViews.put(view.getControlId(), parentViews);
        }
    }

    @SuppressWarnings("unused")
    public void addView(SView view, boolean isMoveControl, int sizeSpec) {
        // Appends after the current last child.
        addView(view, isMoveControl, sizeSpec, getChildCount());
    }

    @SuppressWarnings("unused")
    public void addView(SView view, boolean isMoveControl, int sizeSpec, int index) {
        View v = ((View) view);
        // sizeSpec selects the measuring mode used in initLayoutParams; width and height start at
        // 0.
        ExpandableAbsoluteLayout.LayoutParams lp = new ExpandableAbsoluteLayout.LayoutParams(sizeSpec);
        // Only views in moveControlSet can trigger gap closing in adjustForHidden; the TreeSet
        // drops a view its comparator ranks equal to one already present.
        if (isMoveControl) {
            moveControlSet.add(view);
        }
        views.add(view);
        // addViewInLayout does not request a layout pass itself, and it bypasses the addView
        // override below.
        super.addViewInLayout(v, index, lp);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children added through this path are type checked but not registered in views, which the
        // frame, offset and y passes iterate.
        if (!(child instanceof SView))
            throw new IllegalArgumentException("Child view must be SView");
        super.addView(child, index, params);
    }

    private double getViewTop(SView view) {
        // Frame top plus the offset accumulated so far in this pass; frames come from layout
        // params, so this is meaningful only after initLayoutParams has set them.
        return getFrame(view).getTop() + getMoveOffset(view.getControlId());
    }

    private double getViewLeft(SnappiiFrame frame) {
        return frame.getLeft();
    }

    private double getViewRight(SnappiiFrame frame) {
        return getViewLeft(frame) + frame.getWidth();
    }

    private double getViewBottom(SView view) {

        // Uses the measured height stored in lp.height, unlike getViewBottomFrame, which uses the
        // frame height.
        return getViewTop(view) + ((View) view).getLayoutParams().height;
    }

    //bottom by frame height, a non-positive height counts as 0
    private double getViewBottomFrame(SView view) {
        double height;
        SnappiiFrame frame = getFrame(view);
        if (frame.getHeight() > 0) {
            height = frame.getHeight();
        } else {
            height = 0;
        }
        return getViewTop(view) + height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //clear map
        moveOffsets.clear();
        // Sorting comes first because adjustForExpanded carries its running offset in list order,
        // and the map lists and child scopes are built in this order.
        Collections.sort(views, sComparator);
        // Stores frame, size and position in each child's layout params before any offsets are
        // computed.
        initLayoutParams(widthMeasureSpec, heightMeasureSpec);
        adjustForExpanded();
        //set new size for layouts and get hidden views
        if (!moveControlSet.isEmpty()) {
            // The maps are rebuilt from tops that already include the expansion offsets, since
            // overlaps change once views have been pushed down.
            intersect.clear();
            childViews.clear();
            parentViews.clear();
            buildIntersectViewsMap();
            adjustForHidden();
        }

        // Must run after both offset passes; pinned children keep the y set in initLayoutParams.
        setLayoutParams();
        // measureChildren skips GONE children and builds each child's spec from the lp.width and
        // lp.height set in initLayoutParams.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int maxWidth = 0;
        int maxHeight = 0;

        // Find out how big everyone wants to be
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                ExpandableAbsoluteLayout.LayoutParams lp = (ExpandableAbsoluteLayout.LayoutParams) child.getLayoutParams();
                // lp.x and lp.y exclude padding, which is added once to the totals below.
                int childRight = lp.x + child.getMeasuredWidth();
                int childBottom = lp.y + child.getMeasuredHeight();
                maxWidth = Math.max(maxWidth, childRight);
                maxHeight = Math.max(maxHeight, childBottom);
            }
        }

        // Account for padding too
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        // Check against our minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        setMeasuredDimensionRaw(maxWidth, widthMeasureSpec, maxHeight, heightMeasureSpec);
    }

    protected void setMeasuredDimensionRaw(int measuredWidth, int widthMeasureSpec,
                                           int measuredHeight, int heightMeasureSpec) {
        // Reconcile our calculated size with the measure specs
        int widthSize = resolveSizeAndState(measuredWidth, widthMeasureSpec, 0);
        // resolveSizeAndState returns the spec size for EXACTLY, and the smaller of desired and
        // spec size for AT_MOST, flagging too small. For UNSPECIFIED it returns the desired size.
        int heightSize = resolveSizeAndState(measuredHeight, heightMeasureSpec, 0);
        setMeasuredDimension(widthSize, heightSize);
    }

    private void setLayoutParams() {
        for (int i = 0; i < views.size(); i++) {
            SView view = views.get(i);
            View child = (View) view;
            // The int cast truncates toward zero, e.g. top 120.0 with offset -35.6 gives 84.4 and
            // y 84.
            ExpandableAbsoluteLayout.LayoutParams lp = (ExpandableAbsoluteLayout.LayoutParams) child.getLayoutParams();
            //pinned views keep their position
            if (!lp.pinned) {
                //use top as root for calculating position
                lp.y = (int) getViewTop(view);
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // The single-int constructor takes a sizeSpec, so MATCH_PARENT (-1) lands there and equals
        // the default sizeSpec; such children take the default branch and use their frame sizes.
        return new ExpandableAbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                ExpandableAbsoluteLayout.LayoutParams lp = (ExpandableAbsoluteLayout.LayoutParams) child.getLayoutParams();
                // Padding is added here because lp.x and lp.y are relative to the padded area.
                int childLeft = getPaddingLeft() + lp.x;
                int childTop = getPaddingTop() + lp.y;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
            } else {
                //hidden views get an empty layout
                int childLeft = 0;
                int childTop = 0;
                // GONE children get a zero-size rectangle at the origin.
                child.layout(childLeft, childTop, childLeft, childTop);
            }

        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Children show their pressed state at once instead of waiting for a possible scroll.
        return false;
    }

    //set LayoutParams for each view
    private void initLayoutParams(int widthMeasureSpec, int heightMeasureSpec) {
        for (SView v : views) {
            View view = (View) v;
            ExpandableAbsoluteLayout.LayoutParams lp = (ExpandableAbsoluteLayout.LayoutParams) view.getLayoutParams();
            // A null frame, or a context that is not a SnappiiContext, yields the all-zero default
            // frame.
            SnappiiFrame frame = getScaledFrame(v.getFrame());
            switch (lp.sizeSpec) {
                // fill the whole layout
                case -2:
                    // -2: measured with this layout's own specs and placed at 0,0.
                    measureToFillAll(view, lp, widthMeasureSpec, heightMeasureSpec);
                    break;
                // measure height without limit
                case -3:
                    // A spec of 0 is UNSPECIFIED with size 0, so the child picks whatever height
                    // it needs while width stays the frame width.
                    measureHeight(view, lp, frame, 0);
                    break;
                // measure height limited by maxFrameSize, at least frame height
                case -4:
                    // Height is bounded by the screen height from init through AT_MOST, and
                    // setMinimumHeight keeps children that honour the minimum from measuring
                    // shorter than their frame.
                    int unspecified = MeasureSpec.makeMeasureSpec(maxFrameSize, MeasureSpec.AT_MOST);
                    view.setMinimumHeight((int) frame.getHeight());
                    measureHeight(view, lp, frame, unspecified);
                    break;

                default:
                    // -1, the LayoutParams default, and any other value use the frame unchanged
                    // with no measure call.
                    measureToDef(lp, frame);
                    break;
            }
        }
    }

    // make view full screen size
    private void measureToFillAll(View view, ExpandableAbsoluteLayout.LayoutParams lp, int widthMeasureSpec, int heightMeasureSpec) {
        // With the all-zero frame the top is 0, so unless the child is pinned, setLayoutParams
        // later sets y to its offset alone.
        lp.frame = DEFAULT_SNAPPII_FRAME;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;
        view.measure(widthMeasureSpec, heightMeasureSpec);
        // Replacing MATCH_PARENT with the measured pixels makes the later measureChildren pass
        // give the child exact sizes.
        lp.height = view.getMeasuredHeight();
        lp.width = view.getMeasuredWidth();
        lp.x = 0;
        lp.y = 0;
    }

    private void measureHeight(View view, ExpandableAbsoluteLayout.LayoutParams lp, SnappiiFrame frame, int heightMeasureSpec) {
        lp.frame = frame;
        int frameWidth = (int) Math.round(lp.frame.getWidth());
        // Width is forced to the rounded frame width; only the height comes from the child.
        view.measure(MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        lp.height = view.getMeasuredHeight();
        lp.width = frameWidth;
        lp.y = (int) Math.round(lp.frame.getTop());
        lp.x = (int) Math.round(lp.frame.getLeft());
    }

    // set default values
    private void measureToDef(ExpandableAbsoluteLayout.LayoutParams lp, SnappiiFrame frame) {
        lp.frame = frame;
        // Rounded to nearest, e.g. a frame height of 47.5 gives 48.
        lp.height = (int) Math.round(lp.frame.getHeight());
        lp.width = (int) Math.round(lp.frame.getWidth());
        lp.y = (int) Math.round(lp.frame.getTop());
        lp.x = (int) Math.round(lp.frame.getLeft());
    }

    private void adjustForExpanded() {
        // Running shift for the rest of the list; each view gets the sum of size changes of the
        // visible views before it, never its own.
        double offset = 0;
        for (int i = 0; i < views.size(); i++) {
            SView v = views.get(i);
            View view = (View) v;
            double newMoveOffset = getMoveOffset(v.getControlId()) + offset;
            moveOffsets.put(v.getControlId(), newMoveOffset);
            //size change of a hidden view does not move the others
            if (view.getVisibility() != GONE) {
                // Changes within deltaPx are ignored. With deltaPx 6, frame height 100 and
                // measured 160 give delta 60, so every later view moves down 60; measured 104
                // gives 4 and shifts nothing. A negative delta pulls later views up.
                ExpandableAbsoluteLayout.LayoutParams lp = (ExpandableAbsoluteLayout.LayoutParams) view.getLayoutParams();
                double delta = lp.height - lp.frame.getHeight();
                if (Math.abs(delta) > deltaPx) {
                    offset += delta;
                }
            }
        }
    }

    //try to find hidden views
    private void adjustForHidden() {
        // Walks movable views in comparator order; each GONE one adds its correction to the
        // offsets already present, so several hidden views accumulate.
        for (SView v : moveControlSet) {
            View view = ((View) v);
            if (view.getVisibility() == GONE) {
                adjustRelatedFor(v);
            }
        }
    }

    private void adjustRelatedFor(SView field) {
        // Scope is the child list of the last VISIBLE entry in the field's parent list, or every
        // view when there is none; the parent invariant puts the field inside that scope.
        SView parentView = getParentView(field);
        List<SView> childViews = getChildViewsCommonParent(parentView);
        // After buildIntersectViewsMap each view in views has an entry; with no overlapping views,
        // the following views simply move up.
        List<SView> intersectViews = intersect.get(field.getControlId());
        if (!intersectViews.isEmpty()) {
            adjustForIntersecting(childViews, field, intersectViews);
        } else {
            moveUpNext(childViews, field);
        }
    }

    private void adjustForIntersecting(List<SView> childViews, SView field, List<SView> intersectViews) {
        // indexField separates GONE intersecting views before the field from those at or after it.
        int indexField = childViews.indexOf(field);
        List<SView> adjustViews = new LinkedList<SView>();
        for (SView v : intersectViews) {
            // Only intersecting views inside the same scope are considered.
            if (childViews.contains(v)) {
                if (((View) v).getVisibility() != GONE) {
                    //include all visible views
                    adjustViews.add(v);
                } else if (indexField <= childViews.indexOf(v)) {
                    //if view after hidden, it will be treated as visible
                    adjustViews.add(v);
                }
            }
        }
        List<SView> sortedDesc = adjustViews;
        // With nothing to align against, fall back to moving the following views up by the gap to
        // the next one.
        if (adjustViews.isEmpty()) {
            moveUpNext(childViews, field);
            return;
        }
        // The descending comparator is given the current offset map before sorting.
        comparatorDesc.setMoveOffsets(moveOffsets);

        // A single view needs no sort; adjustViews itself keeps views order.
        if (adjustViews.size() != 1) {
            sortedDesc = new LinkedList<>(adjustViews);
            Collections.sort(sortedDesc, comparatorDesc);
        }
        //views that intersects by top and bottom
        SView topView = getFirstViewNotIntersectTop(adjustViews, field);
        SView bottomView = getFirstViewNotIntersectBottom(sortedDesc, field);
        if (topView == null && bottomView == null) {
            return;
        }
        //cases when top view inside and bottom not or vice versa
        double moveTop = getOffsetForTopView(field, topView);
        double moveBottom = getOffsetForBottomView(field, bottomView);
        if (moveTop == 0 && moveBottom == 0) {
            return;
        }
        // Shifting starts at topView, or right after the field when only a bottom view was found.
        int indexTopView;
        if (topView != null) {
            indexTopView = childViews.indexOf(topView);
        } else {
            //if we adjust only bottom
            indexTopView = childViews.indexOf(field) + 1;
        }


        // indexOf returns -1 for a null bottomView, so with no bottom view every shifted item gets
        // moveTop plus a zero moveBottom.
        boolean isOverlap = childViews.indexOf(bottomView) < indexTopView;
        // Continuing the example, items from topView through bottomView move by -50 and later ones
        // by -70; if bottomView lies before topView, all move by -70.
        for (int i = indexTopView; i < childViews.size(); i++) {
            SView item = childViews.get(i);
            String itemId = item.getControlId();
            double newMoveOffset;
            if (isOverlap) {
                // the case when top view inside and bottom not or vice versa related to field
                newMoveOffset = moveTop + moveBottom;
            } else {
                newMoveOffset = moveTop;
            }
            // Set after the offset is computed, so bottomView itself still gets moveTop alone.
            if (item.equals(bottomView)) {
                isOverlap = true;
            }
            newMoveOffset += getMoveOffset(itemId);
            moveOffsets.put(itemId, newMoveOffset);
        }
    }

    private void moveUpNext(List<SView> childViews, SView field) {
        // Example: field top 100 and next view top 160 give -60, added to every view after the
        // field in the scope; a next view at or above the field's top moves nothing.
        SView next = getNextView(childViews, field);
        double offset = getOffsetForTopView(field, next);
        if (offset == 0) {
            return;
        }
        for (int i = childViews.indexOf(field) + 1; i < childViews.size(); i++) {
            String itemId = childViews.get(i).getControlId();
            double newMoveOffset = offset + getMoveOffset(itemId);
            moveOffsets.put(itemId, newMoveOffset);
        }
    }

    private SView getParentView(SView view) {
        // Lists follow views order; the last VISIBLE entry wins, and INVISIBLE parents are passed
        // over like GONE ones.
        List<SView> list = parentViews.get(view.getControlId());
        if (!list.isEmpty()) {
            for (ListIterator<SView> parentViewIterator = list.listIterator(list.size());
                 parentViewIterator.hasPrevious(); ) {
                SView parentView = parentViewIterator.previous();
                if (((View) parentView).getVisibility() == View.VISIBLE) {
                    return parentView;
                }
            }

        }
        return null;
    }

    private List<SView> getChildViewsCommonParent(SView parentView) {
        // A fresh list, so callers can index into it without touching the maps or views.
        List<SView> children = new ArrayList<SView>();
        if (parentView != null) {
            children.addAll(childViews.get(parentView.getControlId()));
        } else {
            children.addAll(views);
        }
        return children;
    }

    private SView getFirstViewNotIntersectTop(List<SView> intersectViews, SView topView) {
        // Returns the first view in list order whose top lies within topView's span from its top
        // to top plus frame height, or null.
        for (SView v : intersectViews) {
            if (isIntersectByTop(topView, v)) {
                return v;
            }
        }
        return null;
    }

    private SView getFirstViewNotIntersectBottom(List<SView> intersectViews, SView bottomView) {
        // Returns the first view in list order whose frame bottom lies within bottomView's frame
        // span, or null.
        for (SView v : intersectViews) {
            if (isIntersectByBottom(bottomView, v)) {
                return v;
            }
        }
        return null;
    }

    private SView getNextView(List<SView> views, SView view) {
        // Null when view is absent or last, which makes getOffsetForTopView return 0.
        int currentViewIndex = views.indexOf(view);
        if (currentViewIndex == -1) {
            return null;
        }
        int nextIndex = currentViewIndex + 1;
        if (nextIndex < views.size()) {
            return views.get(nextIndex);
        }
        return null;

    }

    //get offset which describes how upper view should be shifted
    private double getOffsetForTopView(SView topView, SView currentView) {
        // Only upward moves count: topView top 100 and currentView top 160 give -60, while a
        // currentView at or above 100 gives 0.
        if (currentView == null) {
            return 0;
        }
        double moveTop = getViewTop(topView) - getViewTop(currentView);
        if (moveTop < 0) {
            return moveTop;
        }
        return 0;
    }

    //get offset which describes how views should be shifted by bottom
    private double getOffsetForBottomView(SView bottomView, SView currentView) {
        // Uses measured bottoms: currentView ending at 280 and bottomView at 300 give -20;
        // otherwise 0.
        if (currentView == null) {
            return 0;
        }
        double moveBottom = getViewBottom(currentView) - getViewBottom(bottomView);
        if (moveBottom < 0) {
            return moveBottom;
        }
        return 0;
    }

    //decomposite how some SView intersects with other
    private TypeIntersect getIntersectByHeight(SView view, SView currentView) {
        // Tops include offsets, and bottoms use frame heights clamped at 0. If view spans 0..100,
        // a currentView at 20..80 is FULLY, 50..150 is PART and 120..200 is NOT. Equal tops never
        // give FULLY but give PART when they overlap, and touching edges count as PART.
        if (view == null || currentView == null) {
            return TypeIntersect.NOT;
        }
        double currentTop = getViewTop(view);
        double currentBottom = getViewBottomFrame(view);
        double nextTop = getViewTop(currentView);
        double nextBottom = getViewBottomFrame(currentView);
        if (currentTop < nextTop) {
            if (nextBottom <= currentBottom) {
                return TypeIntersect.FULLY;
            } else {
                if (nextTop <= currentBottom) {
                    return TypeIntersect.PART;
                } else {
                    return TypeIntersect.NOT;
                }
            }
        } else {
            if (currentTop <= nextBottom) {
                return TypeIntersect.PART;
            } else {
                return TypeIntersect.NOT;
            }
        }
    }

    private boolean isAreInsideByWidth(SView view, SView currentView) {
        // True when currentView's frame lies horizontally within view's, edges inclusive; offsets
        // are vertical only and play no part.
        if (view == null || currentView == null) {
            return false;
        }
        SnappiiFrame currentFrame = getFrame(view);
        SnappiiFrame innerFrame = getFrame(currentView);
        double leftCurrent = getViewLeft(currentFrame);
        double rightCurrent = getViewRight(currentFrame);
        double leftChild = getViewLeft(innerFrame);
        double rightChild = getViewRight(innerFrame);
        return leftCurrent <= leftChild && rightChild <= rightCurrent;
    }

    private boolean isIntersectByTop(SView topView, SView bottomView) {
        // True when bottomView's top lies in topView's span from top to top plus frame height,
        // bounds inclusive.
        if (topView == null || bottomView == null) {
            return false;
        }
        SnappiiFrame frame = getFrame(topView);
        double topHeight;
        if (frame.getHeight() > 0) {
            topHeight = frame.getHeight();
        } else {
            topHeight = 0;
        }
        double topOfTop = getViewTop(topView);
        double topOfBottom = getViewTop(bottomView);

        return topOfTop <= topOfBottom && topOfTop + topHeight >= topOfBottom;
    }

    /**
     * True when topView's frame bottom lies within bottomView's span from top to top plus frame
     * height, bounds inclusive.
     */
    private boolean isIntersectByBottom(SView bottomView, SView topView) {

        if (bottomView == null || topView == null) {
            return false;
        }
        SnappiiFrame bottomFrame = getFrame(bottomView);
        SnappiiFrame topFrame = getFrame(topView);
        double bottomHeight;
        double topHeight;
        if (topFrame.getHeight() > 0) {
            topHeight = topFrame.getHeight();
        } else {
            topHeight = 0;
        }
        if (bottomFrame.getHeight() > 0) {
            bottomHeight = bottomFrame.getHeight();
        } else {
            bottomHeight = 0;
        }
        double dragBottom = getViewTop(topView);
        double bottom = getViewTop(bottomView);
        double bottomOfDragBottom = dragBottom + topHeight;

        return bottom + bottomHeight >= bottomOfDragBottom && bottom <= bottomOfDragBottom;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        // ViewGroup replaces params failing this check by calling generateLayoutParams.
        return lp instanceof ExpandableAbsoluteLayout.LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        // The copy keeps only width and height; sizeSpec stays -1 and frame stays the default.
        return new ExpandableAbsoluteLayout.LayoutParams(lp);
    }

    public List<SView> getSViews() {
        // Returns the internal list itself, in the order of the last sort; changes to it affect
        // the next measure.
        return views;
    }

    private SnappiiFrame getScaledFrame(SnappiiFrame frame) {
        if (frame != null && (getContext() instanceof SnappiiContext)) {
            return ((SnappiiContext) getContext()).getSnappiiFrame(frame);
        }
        return DEFAULT_SNAPPII_FRAME;
    }

    private double getMoveOffset(String id) {
        Double v = moveOffsets.get(id);
        // Views without an entry, including every view right after the map is cleared, have offset
        // 0.
        return v != null ? v : 0.0;
    }

    private SnappiiFrame getFrame(SView view) {
        // This is the frame stored by initLayoutParams, or the default before the first measure.
        return ((ExpandableAbsoluteLayout.LayoutParams) ((View) view).getLayoutParams()).frame;
    }

    /**
     * Per-child frame, size mode, pinning and pixel position, read and written by the enclosing
     * layout.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * Pinned children keep the y computed in initLayoutParams and are not moved by offsets.
         */
        @SuppressWarnings("unused")
        public boolean pinned = false;
        /**
         * -2 fills the layout, -3 gives an unbounded height, -4 a height bounded by screen height;
         * any other value uses the frame size.
         */
        private int sizeSpec = -1;
        /**
         * Pixel position relative to the padded area; initLayoutParams overwrites it on every
         * measure.
         */
        private int x = 0;
        private int y = 0;
        private SnappiiFrame frame = DEFAULT_SNAPPII_FRAME;

        public LayoutParams(int sizeSpec) {
            super(0, 0);
            this.sizeSpec = sizeSpec;
        }

        /**
         * x, y and the sizes given here are replaced on the next measure; pinned decides whether
         * setLayoutParams moves y afterwards.
         */
        public LayoutParams(int width, int height, int x, int y, boolean isPinned, int sizeSpec) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.pinned = isPinned;
            this.sizeSpec = sizeSpec;
        }

        @SuppressWarnings("unused")
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }


        /**
         * Position as set during the last measure pass, widened to double.
         */
        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }
    }

    /**
     * Result of getIntersectByHeight: the second view lies inside the first by height, overlaps
     * it, or is apart.
     */
    private enum TypeIntersect {
        FULLY, PART, NOT
    }
}
