/*
 * Lets the user pull the last child straight down over the first child through a ViewDragHelper,
 * within a range from 0 to the first child's height or a 64 dp fallback. While closed, a move that
 * goes upward from the down point, or that any denier rejects, is not intercepted. Otherwise the
 * helper captures the top child, clamps its position and settles it when released. Each movement
 * is saved in surfaceTop so layout passes keep the offset, and when the helper goes idle onSettled
 * turns the resting top into the open flag and the open or close callbacks.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout whose top view (its last child) can be pulled down to show the view under it (its first child).
 * Pulled past half way it opens; {@link #close()} slides it back.
 */
public class SwipeLayout extends FrameLayout {

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    public interface SwipeDenier {
        /**
         * @return true when this touch must not pull the layout
         */
        boolean shouldDenySwipe(MotionEvent ev);
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final List<SwipeDenier> swipeDeniers = new ArrayList<>();
    private ViewDragHelper dragHelper;
    /**
     * Fallback range used when there is no bottom view of positive height: 64 dp in pixels, e.g.
     * 128 px on a screen with density 2.
     */
    private int defaultDragDistance;
    private boolean swipeEnabled = true;
    /**
     * Changed only in onSettled: set when the surface rests at the full drag distance, cleared
     * when it rests at 0.
     */
    private boolean open;
    /**
     * Last top given by the drag helper, applied again in onLayout so a relayout does not put the
     * surface back at 0.
     */
    private int surfaceTop;
    /**
     * Y of the latest ACTION_DOWN, compared with each move to tell a downward pull from an upward
     * one.
     */
    private float downY;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        defaultDragDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void addSwipeDenier(SwipeDenier denier) {
        swipeDeniers.add(denier);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void close() {
        View surface = getSurfaceView();
        // A surface that is not open but rests below 0, as during a drag, still goes on to slide
        // back.
        if (surface == null || (!open && surface.getTop() == 0)) {
            return;
        }
        for (SwipeListener listener : swipeListeners) {
            listener.onStartClose(this);
        }
        // True when the surface has to move; the animation then runs frame by frame in
        // computeScroll, and its end reaches onSettled through onViewDragStateChanged.
        if (dragHelper.smoothSlideViewTo(surface, surface.getLeft(), 0)) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            // The surface is already at 0, so the close is reported at once; onSettled fires
            // onClose only if the layout was open.
            onSettled(0);
        }
    }

    private View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int getDragDistance() {
        // A bottom view exists only with two or more children; e.g. a bottom 120 px high gives a
        // range of 120, while one child or a zero height gives the default.
        View bottom = getChildCount() > 1 ? getChildAt(0) : null;
        return bottom != null && bottom.getHeight() > 0 ? bottom.getHeight() : defaultDragDistance;
    }

    private boolean isSwipeDenied(MotionEvent ev) {
        for (SwipeDenier denier : swipeDeniers) {
            if (denier.shouldDenySwipe(ev)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tops between 0 and the drag distance leave open unchanged. The listener lists are copied, so
     * a callback may add listeners without breaking the loop.
     */
    private void onSettled(int top) {
        if (top >= getDragDistance() && !open) {
            open = true;
            for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
                listener.onOpen(this);
            }
        } else if (top == 0 && open) {
            open = false;
            for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
                listener.onClose(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swipes off the layout behaves as a plain FrameLayout and the drag helper sees no
        // events.
        if (!swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // only a downward pull, not denied, may start a swipe
                if (!open && (ev.getY() < downY || isSwipeDenied(ev))) {
                    return false;
                }
                break;
        }
        // The helper intercepts once the move passes its touch slop and tryCaptureView accepts the
        // child.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        dragHelper.processTouchEvent(ev);
        // Returning true keeps the rest of the gesture coming to this layout.
        return true;
    }

    @Override
    public void computeScroll() {
        // Moves the settling view one step; while it is still moving, another frame is asked for.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        // The FrameLayout pass puts the surface back at top 0, so the saved offset is applied
        // again; 0 needs no offset.
        if (surface != null && surfaceTop != 0) {
            surface.offsetTopAndBottom(surfaceTop);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the top child can be grabbed, and only while swipes are enabled.
            return swipeEnabled && child == getSurfaceView();
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            // onStartOpen is sent only when the grab starts from the closed state.
            if (!open) {
                for (SwipeListener listener : swipeListeners) {
                    listener.onStartOpen(SwipeLayout.this);
                }
            }
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A range above 0 lets the helper treat vertical moves as drags of this child.
            return getDragDistance();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // E.g. with a range of 120, a proposed top of -10 becomes 0 and 150 becomes 120.
            return Math.max(0, Math.min(top, getDragDistance()));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // The surface never moves sideways.
            return child.getLeft();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Saved for onLayout before listeners see the new position.
            surfaceTop = top;
            for (SwipeListener listener : swipeListeners) {
                listener.onUpdate(SwipeLayout.this, left, top);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            for (SwipeListener listener : swipeListeners) {
                listener.onHandRelease(SwipeLayout.this, xvel, yvel);
            }
            // Speed only goes to the listeners; the target depends on position. E.g. with a range
            // of 120, top 61 settles at 120 and top 60 at 0, since the test is strictly greater
            // than.
            int target = releasedChild.getTop() > getDragDistance() / 2 ? getDragDistance() : 0;
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), target);
            // Starts the frames in which computeScroll drives the settling.
            ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            View surface = getSurfaceView();
            // Idle follows the end of a settle or a release with no movement; onSettled decides
            // from the top where the surface came to rest.
            if (state == ViewDragHelper.STATE_IDLE && surface != null) {
                onSettled(surface.getTop());
            }
        }
    }
}
