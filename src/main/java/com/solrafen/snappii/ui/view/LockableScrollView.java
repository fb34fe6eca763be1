/*
 * A vertical scroll container whose own scrolling can be switched off. While a nested list with a
 * linear layout manager scrolls, it takes the scroll itself in some positions. When locked it
 * neither intercepts touches nor claims a new gesture, leaving them to its children. The static
 * helpers measure a nested view's position inside the container.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class LockableScrollView extends NestedScrollView2 {

    // true if we can scroll (not locked)
    // false if we cannot scroll (locked)
    private boolean mScrollable = true;

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public LockableScrollView(Context context) {
        this(context, null);
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // When locked, a down event returns false so the gesture is not claimed here, while
            // other actions still reach the superclass.
            case MotionEvent.ACTION_DOWN:
                // if we can scroll pass the event to the superclass
                if (mScrollable) return super.onTouchEvent(ev);
                // only continue to handle the touch event if scrolling enabled
                return mScrollable; // mScrollable is always false at this point
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // While locked nothing is intercepted, so children receive the whole gesture.
        return mScrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        return super.addViewInLayout(child, index, params);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        if(target instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) target;
            if (rv.getLayoutManager() instanceof LinearLayoutManager) {
                // The container scrolls first and consumes all of dy in two cases. One is a list
                // at its top while the finger pulls down. The other is a list whose top still sits
                // below the current scroll position while the container can scroll further: list
                // offset 400 and scrollY 100 give 300 > 0, so an upward swipe of dy 20 moves the
                // container.
                if (dy < 0 && isRvScrolledToTop(rv) ||
                        dy > 0 && LockableScrollView.isRvScrolledToBottom(this, rv)
                                && !isNsvScrolledToBottom(this)) {
                    scrollBy(0, dy);
                    consumed[1] = dy;
                } else {
                    super.onNestedPreScroll(target, dx, dy, consumed, type);
                }
            } else {
                super.onNestedPreScroll(target, dx, dy, consumed, type);
            }
        }
        else
            super.onNestedPreScroll(target, dx, dy, consumed, type);
    }

    private static boolean isNsvScrolledToBottom(NestedScrollView nsv) {
        return !nsv.canScrollVertically(1);
    }

    private static boolean isRvScrolledToTop(RecyclerView rv) {
        return !rv.canScrollVertically(-1);
    }

    private static boolean isRvScrolledToBottom(ViewGroup vg, RecyclerView rv) {
        return getChildOffset(vg, rv) - vg.getScrollY() > 0;
    }

    /**
     * Sums getTop of every ancestor between v and vg, leaving out v's own top. For v inside A (top
     * 50) inside B (top 200) inside vg the result is 250, and it is 0 when vg is v's direct
     * parent.
     */
    public static int getChildOffset(ViewGroup vg, View v) {
        int offset = 0;
        ViewParent parent = v.getParent();
        while (parent instanceof View && parent != vg) {
            View parentView = (View) parent;
            offset += parentView.getTop();
            parent = parentView.getParent();
        }
        return offset;
    }
}
