package com.solrafen.snappii.ui.view.draganddrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list whose items are reordered by a long press and a drag: the item follows the finger and
 * the {@link DropListener} is told where it was dropped.
 */
public class DragNDropListView extends ListView {

    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragListener dragListener;

    private final int touchSlop;
    private boolean dragging;
    private int startPosition = INVALID_POSITION;
    private View dragView;
    private BitmapDrawable dragImage;
    private int dragOffsetY;
    private float downX, downY;

    /**
     * Posted on each down. It starts the drag after the long-press timeout unless a move past the
     * slop, an up or a cancel removes it first.
     */
    private final Runnable startDragRunnable = new Runnable() {
        @Override
        public void run() {
            startDrag((int) downX, (int) downY);
        }
    };

    public DragNDropListView(Context context) {
        this(context, null);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                postDelayed(startDragRunnable, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                // A move past the slop is a scroll or fling, so the pending long press is dropped.
                if (!dragging && (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)) {
                    removeCallbacks(startDragRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startDragRunnable);
                if (dragging) {
                    stopDrag((int) ev.getX(), (int) ev.getY());
                    return true;
                }
                break;
        }
        // While dragging, the list keeps the gesture so the child under the finger gets no
        // touches.
        return dragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reached when no child took the down; a move past the slop or an end cancels the pending
        // drag here, as in onInterceptTouchEvent.
        if (!dragging) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                removeCallbacks(startDragRunnable);
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                    && (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)) {
                removeCallbacks(startDragRunnable);
            }
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                drag(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag(x, y);
                break;
        }
        return true;
    }

    private void startDrag(int x, int y) {
        startPosition = pointToPosition(x, y);
        // A press on no item, such as a gap between items, starts no drag.
        if (startPosition == INVALID_POSITION) return;
        // Children are indexed among the visible rows only. For example, position 12 with row 10
        // first on screen is child 2.
        dragView = getChildAt(startPosition - getFirstVisiblePosition());
        // A zero width or height would make createBitmap throw.
        if (dragView == null || dragView.getWidth() == 0 || dragView.getHeight() == 0) return;
        dragging = true;
        // Keeps an enclosing scrolling parent from taking the gesture mid-drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Keeps the finger at the same spot on the image. A down at y 130 on an item whose top is
        // 100 gives 30, so a move to y 200 draws the image top at 170.
        dragOffsetY = y - dragView.getTop();

        Bitmap bitmap = Bitmap.createBitmap(dragView.getWidth(), dragView.getHeight(), Bitmap.Config.ARGB_8888);
        dragView.draw(new Canvas(bitmap));
        dragImage = new BitmapDrawable(getResources(), bitmap);
        // Out of 255, so the list shows through the lifted item.
        dragImage.setAlpha(200);
        dragImage.setBounds(dragView.getLeft(), dragView.getTop(), dragView.getRight(), dragView.getBottom());
        getOverlay().add(dragImage);

        if (dragListener != null) dragListener.onStartDrag(dragView);
    }

    private void drag(int x, int y) {
        // Only the vertical position follows the finger; left and right stay where the item was.
        int top = y - dragOffsetY;
        dragImage.setBounds(dragImage.getBounds().left, top, dragImage.getBounds().right, top + dragImage.getBounds().height());
        invalidate();
        // scroll when the item is dragged near the top or bottom edge
        int edge = getHeight() / 8;
        if (y < edge) {
            smoothScrollBy(-edge / 2, 0);
        } else if (y > getHeight() - edge) {
            smoothScrollBy(edge / 2, 0);
        }
        if (dragListener != null) dragListener.onDrag(x, y, this);
    }

    private void stopDrag(int x, int y) {
        dragging = false;
        getOverlay().remove(dragImage);
        // The bitmap is recycled only after it has left the overlay; dragImage is null until the
        // next drag starts.
        dragImage.getBitmap().recycle();
        dragImage = null;
        if (dragListener != null) dragListener.onStopDrag(dragView);
        dragView = null;

        int endPosition = pointToPosition(x, y);
        if (endPosition == INVALID_POSITION) {
            // A drop above the list (y below 0) takes the first visible position. Any other miss,
            // below the items or on a gap, takes the last visible position.
            endPosition = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        // A drop back on the starting position is not reported.
        if (dropListener != null && endPosition != INVALID_POSITION && endPosition != startPosition) {
            dropListener.onDrop(startPosition, endPosition);
        }
        startPosition = INVALID_POSITION;
    }
}
