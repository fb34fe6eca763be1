/*
 * A FrameLayout that inflates a text-editing layout over a selection background and can also be
 * dragged around by touch. Focus is requested when it is attached and when focusThis is called.
 * The keyboard's Done action runs finishEdit, which clears focus and hands the view to the
 * Listener. Touches the frame itself does not consume are turned into drags using raw screen
 * coordinates kept in the last-touch fields. dX and dY report how far the typed text sits from the
 * view's own top-left corner.
 */
package com.solrafen.snappii.draw.view;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solrafen.draw.R;
import com.solrafen.snappii.draw.ViewUtils;

public class TextEditView extends FrameLayout {

    /**
     * Its padding, together with the editor's own padding, gives the text offsets returned by dX
     * and dY.
     */
    private FrameLayout editTextWrapper;
    private EditText editText;
    private Listener listener;


    // The ‘active pointer‘ is the one currently moving our object.
    private int mActivePointerId;

    /**
     * Raw screen position of the previous drag event. Each move overwrites it, so every delta is
     * measured from the last event rather than from where the drag began.
     */
    private float mLastTouchX;
    private float mLastTouchY;

    /**
     * Returns the inner editor after asking for focus, so the caller can keep working with it
     * directly.
     */
    public EditText focusThis() {
        editText.requestFocus();

        return editText;
    }

    public interface Listener {

        void onFinishEdit(TextEditView view);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public TextEditView(Context context) {
        this(context, null);
    }

    public TextEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Focus is asked for again on attach so the editor is ready for typing as soon as the view is
     * shown. init has already created editText in the constructor.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        editText.requestFocus();
    }

    private void init() {
        inflate(getContext(), R.layout.draw_edit_text, this);
        setBackgroundDrawable(new SelectedDrawable(getContext()));

        editText = (EditText) findViewById(R.id.edit_text);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editTextWrapper = (FrameLayout) findViewById(R.id.edit_text_wrapper);

        editText.setKeepScreenOn(true);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action ends editing. Returning false for other actions leaves them
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    finishEdit();
                    return true;
                }
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Focus is cleared before the listener runs, so the listener sees a view that is no longer
     * being edited. setListener must have been called first.
     */
    public void finishEdit() {
        clearFocus();
        listener.onFinishEdit(this);
    }

    /**
     * Horizontal offset of the text: wrapper left padding plus editor left padding, minus 1dp. For
     * example, 8px plus 4px minus 2px (1dp at density 2) gives 10.
     */
    public int dX() {
        return (int) (editTextWrapper.getPaddingLeft() + editText.getPaddingLeft() - ViewUtils.dpToPix(getContext(), 1));
    }

    /**
     * Vertical offset of the text, without the 1dp adjustment used in dX.
     */
    public int dY() {
        return editTextWrapper.getPaddingTop() + editText.getPaddingTop();
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setTextSize(int textSize) {
        // The size is in points, so 12 means 12pt rather than 12sp.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
    }

    public void setTextColor(int color) {
        editText.setTextColor(color);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean superResult = super.onTouchEvent(ev);

        // Dragging is handled only when the frame itself left the event unconsumed.
        if (!superResult) {

            final int action = MotionEventCompat.getActionMasked(ev);
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);

                    // Remember where we started (for dragging)
                    final float x = ev.getRawX();
                    final float y = ev.getRawY();

                    // Raw coordinates are used because view-relative ones would shift as setX and
                    // setY move the view, which would distort the next delta.
                    mLastTouchX = x;
                    mLastTouchY = y;

                    // Save the ID of this pointer (for dragging)
                    mActivePointerId = ev.getPointerId(pointerIndex);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Find the index of the active pointer
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);

                    final float x = ev.getRawX();
                    final float y = ev.getRawY();

                    // Calculate the distance moved
                    final float dx = x - mLastTouchX;
                    final float dy = y - mLastTouchY;

                    // Move the object
                    if (dx != 0) {
                        setX(getX() + dx);
                    }
                    if (dy != 0) {
                        setY(getY() + dy);
                    }

                    // Invalidate to request a redraw
                    if (dx != 0 || dy != 0) {
                        invalidate();
                    }

                    Log.d("Move:", "dx:" + dx + " dy:" + dy + " pointerIndex:" + pointerIndex + " mActivePointerId:" + mActivePointerId + " id:" + MotionEventCompat.getActionIndex(ev));
                    mLastTouchX = x;
                    mLastTouchY = y;

                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // -1 marks that no pointer is being tracked.
                    mActivePointerId = -1;
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    mActivePointerId = -1;
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {

                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final int pointerId = ev.getPointerId(pointerIndex);

                    // Another finger lifting leaves the drag untouched. Only lifting the tracked
                    // pointer stops tracking.
                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up; stop tracking it.
                        mActivePointerId = -1;
                    }
                    break;
                }
            }
            // Reporting the event as consumed keeps the rest of the gesture, including the MOVE
            // events, coming to this view.
            superResult = true;
        }

        return superResult;
    }
}
