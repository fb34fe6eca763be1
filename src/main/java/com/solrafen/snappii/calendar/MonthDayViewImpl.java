/*
 * Draws one day cell of a month calendar: the day number as centered text, a tinted circle behind
 * it when the day is selected or marked as current, and up to three dots below it for events.
 * Setters store state and call invalidate, so onDraw repaints from the stored flags and count.
 * onDraw shifts the canvas origin to the cell's center so every shape is placed from there. One
 * Paint is reused for all shapes, with its color set before each draw.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;

public class MonthDayViewImpl extends CheckedTextView implements MonthDayView {
    /**
     * ARGB colors: the 0x77 alpha byte makes both highlight fills partly transparent, while the
     * event dots use 0xFF and are opaque.
     */
    private final int COLOR_CURRENT = 0x77EF5350;
    private final int COLOR_SELECTED = 0x7700BCD4;
    private final int COLOR_EVENT_DOTS = 0xFF00BCD4;
    private Paint paint;
    private boolean isChecked = false;
    private boolean isCurrent = false;
    /**
     * Shown as text only through setDayNumber(); 0 until the first call.
     */
    private int dayNumber = 0;
    private int eventsCount = 0;

    public MonthDayViewImpl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private void init() {
        setGravity(Gravity.CENTER);
        // Gravity alone centers the text; the API check skips setTextAlignment on platforms that
        // lack it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) setTextAlignment(TEXT_ALIGNMENT_CENTER);
        setClickable(true);
        paint = new Paint();
    }
    @Override
    public int getDayNumber(){
        return this.dayNumber;
    }

    @Override
    public void setDayNumber(int dayNumber) {
        this.dayNumber = dayNumber;
        // Stores first, because the no-argument overload renders the field, e.g. 7 becomes the
        // text "7".
        setDayNumber();
    }

    @Override
    public void setEventCount(int count) {
        this.eventsCount = count;
        invalidate();

    }

    public void setDayNumber() {
        setText("" + dayNumber);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the height is the base unit for every shape: with a height of 80 the radius is 40,
        // the highlight circle gets radius 26.7, and the dots get radius 5 at 32 px below the
        // center.
        final float radius = (float) getHeight() / 2;
        canvas.translate(getWidth() / 2.0f, radius);

        // Selection wins over "current", so at most one circle is drawn.
        if (isChecked) {
            addCircle(canvas, radius, COLOR_SELECTED);
        } else if (isCurrent) {
            addCircle(canvas, radius, COLOR_CURRENT);
        }
        drawEventsDots(canvas, radius / 4 / 2, radius - radius / 5);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeHeightMeasureSpec = MeasureSpec.getSize(heightMeasureSpec);

        Rect bounds = new Rect();
        Paint textPaint = getPaint();
        // Measures a two-digit day number so the height check below uses its width.
        textPaint.getTextBounds("00", 0, 2, bounds);

        // Grow the height when it is too small to fit the day number
        double scaledHeight = sizeHeightMeasureSpec / 1.5f;
        // The request counts as too small when two-thirds of its height is under half the text
        // width plus 30.
        if (scaledHeight < bounds.width() / 2 + 30) {
            heightMeasureSpec += (bounds.width() + 30 - scaledHeight);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * if the day is now checked
     *
     * @param checked true - if day is selected
     */
    @Override
    public void setDayChecked(boolean checked) {
        this.isChecked = checked;
        invalidate();
    }

    @Override
    public void setDayAsCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
        invalidate();
    }

    private void addCircle(Canvas canvas, float radius, int color) {
        paint.setColor(color);
        canvas.drawCircle(0, 0, radius / 1.5f, paint);
    }
    /*
     *  Draw dots under each month day's number
     * */

    private void drawEventsDots(Canvas canvas, float radius, float y) {
        paint.setColor(COLOR_EVENT_DOTS); // Set the dots color
        // Any count other than 0, 1 or 2 falls to default and draws three dots.
        switch(eventsCount){
            case 0:
                break;
            case 1:
                canvas.drawCircle(0, y, radius, paint); // center dot
                break;
            case 2:
                canvas.drawCircle(-1 * radius - 1, y, radius, paint); // 1st dot
                canvas.drawCircle(radius + 1, y, radius, paint); // 2nd dot
                break;
            default:
                canvas.drawCircle(-1.5f * radius - 5, y, radius, paint); // 1st dot
                canvas.drawCircle(0, y, radius, paint); // center dot
                canvas.drawCircle(1.5f * radius + 5, y, radius, paint); // 3rd dot
                break;
        }

    }

    /**
     * Lets callers that hold this as a MonthDayView reach it as an Android View.
     */
    public View getView() {
        return this;
    }


}
