/*
 * Runs the two-step removal of a list row. openActionView swaps the row's view out of its parent
 * for the ActionView, puts the row inside the ActionView, and slides it down by its own height to
 * show the remove and cancel buttons. Cancel slides the row back and swaps it out again. Remove
 * reports the stored position to the DismissListener and drops the row view. Only one row is held
 * at a time, and existPendingRemovedView makes new requests be ignored while a slide is still
 * running.
 */
package com.solrafen.snappii.ui.view.MultilineEntry;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.utils.ViewUtils;

public class ActionsItemHelper implements ActionView.Callback {
    public final int INVALID_POSITION = -1;

    private final DismissListener dismissListener;
    private final ActionView actionView;
    private final int animationTime;

    /**
     * Together with currentRemovedView, this holds the row that is currently open.
     * clearCurrentRemovedView resets both.
     */
    private int currentRemovedPosition = -1;
    private View currentRemovedView = null;
    private boolean existPendingRemovedView = false;

    private final Drawable dismissDrawable;

    public ActionsItemHelper(ActionView actionView, DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        this.actionView = actionView;

        animationTime = actionView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The color is read once here, so the ActionView's dismiss color must be set before this
        // helper is built.
        dismissDrawable = new ColorDrawable(actionView.getDismissViewBackgroundColor());

        // This replaces any callback set earlier on the same ActionView.
        this.actionView.setCallback(this);
    }

    @Override
    public void onCancel() {
        // A null view means that, once the row has slid back, the pending flag is cleared and no
        // other row is opened.
        restoreDismissal(null, INVALID_POSITION);
    }

    @Override
    public void onRemove() {
        // The listener receives the position stored at open time, before the view is dropped and
        // the state is cleared.
        dismissListener.onDismiss(currentRemovedPosition);

        ViewUtils.removeView(currentRemovedView);

        clearCurrentRemovedView();
    }

    public void openActionView(final View view, final int position) {
        // Requests are ignored until the current slide has finished.
        if (existPendingRemovedView) {
            return;
        }

        existPendingRemovedView = true;

        // If another row is already open, it is restored first. The restore animation then opens
        // the new row when it ends.
        if (isOpenActionView()) {
            restoreDismissal(view, position);
        } else {
            performDismissal(view, position);
        }
    }

    private boolean isOpenActionView() {
        return currentRemovedView != null;
    }

    private void restoreDismissal(final View dismissView, final int dismissPosition) {
        currentRemovedView.animate()
                .translationY(0)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        restoreRemovedView();

                        if (dismissView != null) {
                            performDismissal(dismissView, dismissPosition);
                        } else {
                            existPendingRemovedView = false;
                        }
                    }
                })
                .start();
    }

    private void restoreRemovedView() {
        // Removes the dismiss drawable that performReplaced put on the row.
        ViewUtils.setBackgroundDrawable(currentRemovedView, null);

        ViewUtils.replaceView(actionView, currentRemovedView);

        clearCurrentRemovedView();
    }

    private void clearCurrentRemovedView() {
        currentRemovedPosition = INVALID_POSITION;
        currentRemovedView = null;
    }

    private void performDismissal(View view, int position) {
        performReplaced(view, position);

        // The slide distance equals the row's own height. For example, a 120 px row moves down 120
        // px, which uncovers the buttons below it.
        int height = view.getHeight();

        currentRemovedView.animate()
                .translationY(height)
                .alpha(1)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The flag is cleared only when the slide ends, so taps made during the
                        // slide are dropped.
                        existPendingRemovedView = false;
                    }
                })
                .start();
    }

    /**
     * Records the row, gives it the dismiss background, puts the ActionView at the row's place in
     * the parent, and then makes the row a child of the ActionView. Because a FrameLayout draws
     * later children on top, the row covers the buttons until it slides away.
     */
    private void performReplaced(View view, int position) {
        currentRemovedView = view;
        currentRemovedPosition = position;

        ViewUtils.setBackgroundDrawable(currentRemovedView, dismissDrawable);
        replaceView(currentRemovedView, actionView);

        actionView.addView(currentRemovedView);
    }

    /**
     * Does nothing if the view has no parent. The index is taken before removal, so the
     * replacement lands in the same slot: a row at index 2 of 5 is removed, and the ActionView is
     * inserted at index 2 with the row's current width and height. The replacement is detached
     * first because a view can only have one parent.
     */
    private static void replaceView(View view, View replacement) {
        ViewGroup parent = ViewUtils.getParent(view);

        if (parent == null) {
            return;
        }

        int index = parent.indexOfChild(view);

        ViewUtils.removeView(view);

        ViewUtils.removeView(replacement);

        parent.addView(replacement, index, new ViewGroup.LayoutParams(view.getWidth(), view.getHeight()));
    }

    public interface DismissListener {
        void onDismiss(int position);
    }
}
