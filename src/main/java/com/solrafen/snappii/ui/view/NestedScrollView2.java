/*
 * Each typed callback drops its type argument and calls the matching untyped NestedScrollView
 * callback. Touch scrolls and non-touch (fling) scrolls from a nested child therefore take the
 * same path. The untyped methods alone decide whether to accept and how far to scroll.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.support.v4.view.NestedScrollingParent2;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A NestedScrollView that also takes the typed nested scroll calls, so a fling of a nested list continues into
 * this scroll view.
 */
public class NestedScrollView2 extends NestedScrollView implements NestedScrollingParent2 {

    public NestedScrollView2(Context context) {
        super(context);
    }

    public NestedScrollView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Accepting whatever the type means a child's non-touch scroll can also start a nested scroll
     * here; only the axes are checked.
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int axes, int type) {
        return onStartNestedScroll(child, target, axes);
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes, int type) {
        onNestedScrollAccepted(child, target, axes);
    }

    @Override
    public void onStopNestedScroll(View target, int type) {
        onStopNestedScroll(target);
    }

    /**
     * Distance the child could not use, during a touch or during a fling, reaches the untyped
     * handler, which scrolls this view by it.
     */
    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        onNestedPreScroll(target, dx, dy, consumed);
    }
}
